package widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;

/** Stand-in for a renamed AppCompat piece (ResourceManagerInternal): only the members this app calls. */
public final class ResourceDrawableManager {
    private static final ResourceDrawableManager INSTANCE = new ResourceDrawableManager();

    public static ResourceDrawableManager get() {
        return INSTANCE;
    }

    public Drawable getDrawable(Context context, int resId) {
        // Returns the platform drawable untinted, whereas ResourceManagerInternal also applies
        // AppCompat tints and compat vector loading.
        return context.getDrawable(resId);
    }
}
