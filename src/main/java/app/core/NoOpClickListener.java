package app.core;

import android.view.View;

/** Consumes taps without doing anything. */
public final class NoOpClickListener implements View.OnClickListener {
	/**
	 * Used on the popup backdrop so taps outside the card stop there.
	 */
	@Override
	public final void onClick(View v) {
	}
}
