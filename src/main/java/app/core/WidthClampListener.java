/*
 * Attached to a host view as a layout-change listener, it resizes target after each host layout.
 */
package app.core;

import android.view.View;
import android.view.ViewGroup;

/** Keeps the target's width at the host's inner width, capped at {@code maxWidth}. */
public final class WidthClampListener implements View.OnLayoutChangeListener {
	public final int maxWidth;
	public final View target;
	public WidthClampListener(View target, int maxWidth) {
		this.maxWidth = maxWidth;
		this.target = target;
	}
	@Override
	public final void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
		int w = v.getWidth() - v.getPaddingLeft() - v.getPaddingRight();
		int cap = Math.min(w, maxWidth);
		View card = this.target;
		ViewGroup.LayoutParams lp = card.getLayoutParams();
		// Before the host is measured w is 0 or less and nothing changes, and the width is set
		// only when it differs, so the resulting re-layout does not repeat; e.g. a 400 px host
		// with 16 px padding on each side gives 368, while a 1000 px host with maxWidth 600 gives
		// 600.
		if (w > 0 && lp.width != cap) {
			lp.width = cap;
			card.setLayoutParams(lp);
		}
	}
}
