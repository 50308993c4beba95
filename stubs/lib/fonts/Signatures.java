package fonts;

/** Stand-in for a renamed profile-installer piece (per-SDK format signatures FontFileLoader picks): only the members this app calls. */
public final class Signatures {
    public static final byte[] V24 = new byte[0];
    public static final byte[] V26 = new byte[0];
    public static final byte[] V27 = new byte[0];
    public static final byte[] V28 = new byte[0];
    public static final byte[] V31 = new byte[0];
}
