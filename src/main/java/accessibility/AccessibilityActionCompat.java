/*
 * Wraps an accessibility action so that wrappers can be compared, hashed and printed through one
 * stored platform action. A static block builds one wrapper per action code. The plain codes
 * double from 1 upward and pass null. The remaining entries pass a platform action object when
 * SDK_INT is new enough, and null otherwise. The constructor turns a null action into a platform
 * AccessibilityAction built from the code. equals and hashCode use only mAction, while toString
 * names the action from its code.
 */
package accessibility;

import android.os.Build;
import android.view.accessibility.AccessibilityNodeInfo;

public final class AccessibilityActionCompat {
    /**
     * The four wrappers kept in constants: the forward and backward ones come from codes 4096 and
     * 8192, and the up and down ones from the platform scroll ids.
     */
    public static final AccessibilityActionCompat ACTION_SCROLL_FORWARD;
    public static final AccessibilityActionCompat ACTION_SCROLL_BACKWARD;
    public static final AccessibilityActionCompat ACTION_SCROLL_UP;
    public static final AccessibilityActionCompat ACTION_SCROLL_DOWN;
    /**
     * Integer id given at construction; toString looks up the action name with it, while equality
     * ignores it.
     */
    public final int mActionCode;
    /**
     * Platform action object: either the one the caller passed or one built from mActionCode, so
     * equality and hashing depend on it alone.
     */
    public final Object mAction;

    static {
        // Codes 1 through 2097152 each set a single bit, doubling from one entry to the next, and
        // pass null so the constructor builds the platform action from the code.
        new AccessibilityActionCompat(null, 1, null);
        new AccessibilityActionCompat(null, 2, null);
        new AccessibilityActionCompat(null, 4, null);
        new AccessibilityActionCompat(null, 8, null);
        new AccessibilityActionCompat(null, 16, null);
        new AccessibilityActionCompat(null, 32, null);
        new AccessibilityActionCompat(null, 64, null);
        new AccessibilityActionCompat(null, 128, null);
        new AccessibilityActionCompat(null, 256, MoveByGranularityCommand.class);
        new AccessibilityActionCompat(null, 512, MoveByGranularityCommand.class);
        new AccessibilityActionCompat(null, 1024, MoveByHtmlCommand.class);
        new AccessibilityActionCompat(null, 2048, MoveByHtmlCommand.class);
        ACTION_SCROLL_FORWARD = new AccessibilityActionCompat(null, 4096, null);
        ACTION_SCROLL_BACKWARD = new AccessibilityActionCompat(null, 8192, null);
        new AccessibilityActionCompat(null, 16384, null);
        new AccessibilityActionCompat(null, 32768, null);
        new AccessibilityActionCompat(null, 65536, null);
        new AccessibilityActionCompat(null, 131072, SetSelectionCommand.class);
        new AccessibilityActionCompat(null, 262144, null);
        new AccessibilityActionCompat(null, 524288, null);
        new AccessibilityActionCompat(null, 1048576, null);
        new AccessibilityActionCompat(null, 2097152, SetTextCommand.class);
        // From here on, each platform constant is read only when SDK_INT reaches the level its
        // ternary checks, and below that null is passed. For example, with SDK_INT 22 the
        // scroll-up entry gets null, and its mAction becomes new
        // AccessibilityAction(android.R.id.accessibilityActionScrollUp, null).
        int version = Build.VERSION.SDK_INT;
        new AccessibilityActionCompat(version >= 23 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_ON_SCREEN : null, android.R.id.accessibilityActionShowOnScreen, null);
        new AccessibilityActionCompat(version >= 23 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_TO_POSITION : null, android.R.id.accessibilityActionScrollToPosition, ScrollToPositionCommand.class);
        ACTION_SCROLL_UP = new AccessibilityActionCompat(version >= 23 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_UP : null, android.R.id.accessibilityActionScrollUp, null);
        new AccessibilityActionCompat(version >= 23 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_LEFT : null, android.R.id.accessibilityActionScrollLeft, null);
        ACTION_SCROLL_DOWN = new AccessibilityActionCompat(version >= 23 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_DOWN : null, android.R.id.accessibilityActionScrollDown, null);
        new AccessibilityActionCompat(version >= 23 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_RIGHT : null, android.R.id.accessibilityActionScrollRight, null);
        new AccessibilityActionCompat(version >= 29 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_UP : null, android.R.id.accessibilityActionPageUp, null);
        new AccessibilityActionCompat(version >= 29 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_DOWN : null, android.R.id.accessibilityActionPageDown, null);
        new AccessibilityActionCompat(version >= 29 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_LEFT : null, android.R.id.accessibilityActionPageLeft, null);
        new AccessibilityActionCompat(version >= 29 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_RIGHT : null, android.R.id.accessibilityActionPageRight, null);
        new AccessibilityActionCompat(version >= 23 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_CONTEXT_CLICK : null, android.R.id.accessibilityActionContextClick, null);
        new AccessibilityActionCompat(version >= 24 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS : null, android.R.id.accessibilityActionSetProgress, SetProgressCommand.class);
        new AccessibilityActionCompat(version >= 26 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_MOVE_WINDOW : null, android.R.id.accessibilityActionMoveWindow, MoveWindowCommand.class);
        new AccessibilityActionCompat(version >= 28 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_TOOLTIP : null, android.R.id.accessibilityActionShowTooltip, null);
        new AccessibilityActionCompat(version >= 28 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_HIDE_TOOLTIP : null, android.R.id.accessibilityActionHideTooltip, null);
        new AccessibilityActionCompat(version >= 30 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_PRESS_AND_HOLD : null, android.R.id.accessibilityActionPressAndHold, null);
        new AccessibilityActionCompat(version >= 30 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_IME_ENTER : null, android.R.id.accessibilityActionImeEnter, null);
        new AccessibilityActionCompat(version >= 32 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_DRAG_START : null, android.R.id.accessibilityActionDragStart, null);
        new AccessibilityActionCompat(version >= 32 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_DRAG_DROP : null, android.R.id.accessibilityActionDragDrop, null);
        new AccessibilityActionCompat(version >= 32 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_DRAG_CANCEL : null, android.R.id.accessibilityActionDragCancel, null);
        new AccessibilityActionCompat(version >= 33 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_TEXT_SUGGESTIONS : null, android.R.id.accessibilityActionShowTextSuggestions, null);
        // Scroll-in-direction comes through AccessibilityApi34 rather than a platform field, and
        // only when SDK_INT is at least 34.
        new AccessibilityActionCompat(version >= 34 ? AccessibilityApi34.actionScrollInDirection() : null, android.R.id.accessibilityActionScrollInDirection, null);
    }

    public AccessibilityActionCompat(Object action, int actionCode, Class cls) {
        this.mActionCode = actionCode;
        // A null action is replaced by a platform AccessibilityAction with this code and a null
        // label, so mAction is non-null once construction ends.
        if (action == null) {
            this.mAction = new AccessibilityNodeInfo.AccessibilityAction(actionCode, null);
        } else {
            this.mAction = action;
        }
    }

    /**
     * Two wrappers are equal when their mAction objects are equal, whatever their codes; a null
     * argument or another type gives false.
     */
    @Override
    public final boolean equals(Object o) {
        Object otherAction;
        if (o == null) {
            return false;
        }
        if (!(o instanceof AccessibilityActionCompat)) {
            return false;
        }
        otherAction = ((AccessibilityActionCompat) o).mAction;
        if (this.mAction == null) {
            return otherAction == null;
        }
        return this.mAction.equals(otherAction);
    }

    /**
     * Stays consistent with equals by hashing mAction alone, with 0 when it is null.
     */
    @Override
    public final int hashCode() {
        if (this.mAction != null) {
            return this.mAction.hashCode();
        }
        return 0;
    }

    /**
     * Uses the name AccessibilityNodeInfoCompat.actionName gives for the code; when that is
     * ACTION_UNKNOWN and the platform action has a label, the label is shown instead. The casts
     * assume mAction holds a platform AccessibilityAction.
     */
    @Override
    public final String toString() {
        String actionLabel;
        actionLabel = AccessibilityNodeInfoCompat.actionName(this.mActionCode);
        if (actionLabel.equals("ACTION_UNKNOWN")
                && ((AccessibilityNodeInfo.AccessibilityAction) this.mAction).getLabel() != null) {
            actionLabel = ((AccessibilityNodeInfo.AccessibilityAction) this.mAction).getLabel().toString();
        }
        return "AccessibilityActionCompat: " + actionLabel;
    }
}
