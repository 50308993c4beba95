package accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

/** Stand-in for a renamed AndroidX core piece (AccessibilityNodeInfoCompat): only the members this app calls. */
public final class AccessibilityNodeInfoCompat {
    public final AccessibilityNodeInfo mInfo;

    public AccessibilityNodeInfoCompat(Object info) {
        this.mInfo = (AccessibilityNodeInfo) info;
    }

    /** This stand-in knows no action names. */
    public static String actionName(int actionCode) {
        // Unlike AndroidX, which names known codes such as ACTION_CLICK.
        return "ACTION_UNKNOWN";
    }
}
