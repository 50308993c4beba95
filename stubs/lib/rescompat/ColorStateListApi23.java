package rescompat;

import android.content.res.ColorStateList;
import android.content.res.Resources;

/** Stand-in for a renamed AndroidX core piece (API 23 pass-through): only the members this app calls. */
public final class ColorStateListApi23 {
    public static ColorStateList getColorStateList(Resources resources, int id, Resources.Theme theme) {
        return resources.getColorStateList(id, theme);
    }
}
