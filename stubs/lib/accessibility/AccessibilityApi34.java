package accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

/** Stand-in for a renamed AndroidX core piece (API 34 pass-through): only the members this app calls. */
public final class AccessibilityApi34 {
    public static AccessibilityNodeInfo.AccessibilityAction actionScrollInDirection() {
        return AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_IN_DIRECTION;
    }
}
