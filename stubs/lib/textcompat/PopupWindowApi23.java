package textcompat;

import android.widget.PopupWindow;

/** Stand-in for a renamed AndroidX core piece (API 23 PopupWindow pass-throughs): only the members this app calls. */
public final class PopupWindowApi23 {
    public static void setOverlapAnchor(PopupWindow popupWindow, boolean overlapAnchor) {
        popupWindow.setOverlapAnchor(overlapAnchor);
    }

    public static void setWindowLayoutType(PopupWindow popupWindow, int layoutType) {
        popupWindow.setWindowLayoutType(layoutType);
    }
}
