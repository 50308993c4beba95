package rescompat;

import android.content.res.Resources;

import java.util.Objects;

/** Stand-in for a renamed AndroidX core piece (ResourcesCompat color cache key): only the members this app calls. */
public final class ColorCacheKey {
    public final Resources resources;
    public final Resources.Theme theme;

    public ColorCacheKey(Resources resources, Resources.Theme theme) {
        this.resources = resources;
        this.theme = theme;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ColorCacheKey && resources.equals(((ColorCacheKey) o).resources)
                && Objects.equals(theme, ((ColorCacheKey) o).theme);
    }

    @Override
    public int hashCode() {
        return Objects.hash(resources, theme);
    }
}
