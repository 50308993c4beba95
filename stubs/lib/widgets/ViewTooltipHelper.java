package widgets;

import android.view.View;

/** Stand-in for a renamed AppCompat piece (API 26 tooltip pass-through): only the members this app calls. */
public final class ViewTooltipHelper {
    public static void setTooltipText(View view, CharSequence text) {
        view.setTooltipText(text);
    }
}
