package widgets;

import android.view.View;

/** Stand-in for a renamed AppCompat piece (TooltipCompatHandler): only the members this app calls. */
public final class TooltipPopup {
    public static TooltipPopup pendingPopup;
    public static TooltipPopup activePopup;
    public final View anchor;
    public final CharSequence text;

    public TooltipPopup(View anchor, CharSequence text) {
        this.anchor = anchor;
        this.text = text;
    }

    public static void setPendingPopup(TooltipPopup popup) {
        // Only records the popup, whereas TooltipCompatHandler also cancels the old pending show
        // and schedules the new one.
        pendingPopup = popup;
    }

    public void hide() {
        if (activePopup == this) {
            activePopup = null;
        }
    }
}
