package fonts;

import java.util.List;

/** Stand-in for a renamed AndroidX core piece (FontRequest): only the members this app calls. */
public final class FontQuery {
    public final String providerAuthority;
    public final String providerPackage;
    public final String query;
    public final List<List<byte[]>> certificates;

    /**
     * AndroidX FontRequest rejects null arguments; none are checked here.
     */
    public FontQuery(String providerAuthority, String providerPackage, String query, List<List<byte[]>> certificates) {
        this.providerAuthority = providerAuthority;
        this.providerPackage = providerPackage;
        this.query = query;
        this.certificates = certificates;
    }
}
