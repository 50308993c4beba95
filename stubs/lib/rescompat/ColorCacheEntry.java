package rescompat;

import android.content.res.ColorStateList;
import android.content.res.Configuration;

/** Stand-in for a renamed AndroidX core piece (ResourcesCompat color cache entry): only the members this app calls. */
public final class ColorCacheEntry {
    public final ColorStateList value;
    public final Configuration configuration;
    public final int themeHash;

    public ColorCacheEntry(ColorStateList value, Configuration configuration, int themeHash) {
        this.value = value;
        this.configuration = configuration;
        this.themeHash = themeHash;
    }
}
