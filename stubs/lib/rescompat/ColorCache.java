package rescompat;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.util.SparseArray;

import java.util.WeakHashMap;

/** Stand-in for a renamed AndroidX core piece (ResourcesCompat color cache): only the members this app calls. */
public final class ColorCache {
    public static final Object lock = new Object();
    public static final WeakHashMap<ColorCacheKey, SparseArray> entries = new WeakHashMap<>();
    public static final ThreadLocal typedValues = new ThreadLocal();

    public static void put(ColorCacheKey key, int id, ColorStateList value, Resources.Theme theme) {
        synchronized (lock) {
            SparseArray forKey = entries.get(key);
            if (forKey == null) {
                forKey = new SparseArray();
                entries.put(key, forKey);
            }
            forKey.append(id, new ColorCacheEntry(value, new android.content.res.Configuration(key.resources.getConfiguration()), theme == null ? 0 : theme.hashCode()));
        }
    }
}
