package app.core;

import android.view.View;

import graphics.InsetValues;
import insets.OnApplyInsetsListener;
import insets.WindowInsetsHolder;

/** Pads the view by the given insets and consumes them. */
public final class InsetsPaddingListener implements OnApplyInsetsListener {
	@Override
	public WindowInsetsHolder onApplyInsets(View v, WindowInsetsHolder insets) {
		// Four inset type flags are OR-ed into one mask, so the padding is their combined insets.
		InsetValues sb = insets.impl.getInsets((1) | (2) | (4) | (128));
		v.setPadding(sb.left, sb.top, sb.right, sb.bottom);
		// Returns CONSUMED, so the insets count as handled by this view.
		return WindowInsetsHolder.CONSUMED;
	}
}
