/*
 * Stands in for a clickable span inside accessibility text: a click is forwarded as an
 * accessibility action on the node that holds it, tagged with the span's id.
 */
package accessibility;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

public final class AccessibilityClickableSpan extends ClickableSpan {
    public final AccessibilityNodeInfoCompat mInfo;
    public final int mOriginalClickableSpanId;
    public final int mSpansAction;

    public AccessibilityClickableSpan(int originalClickableSpanId, AccessibilityNodeInfoCompat info, int spansAction) {
        this.mOriginalClickableSpanId = originalClickableSpanId;
        this.mInfo = info;
        this.mSpansAction = spansAction;
    }

    @Override // android.text.style.ClickableSpan
    public final void onClick(View widget) {
        // The span id goes into the Bundle under ACCESSIBILITY_CLICKABLE_SPAN_ID, then
        // performAction runs mSpansAction on the wrapped platform node.
        Bundle arguments = new Bundle();
        arguments.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", this.mOriginalClickableSpanId);
        this.mInfo.mInfo.performAction(this.mSpansAction, arguments);
    }
}
