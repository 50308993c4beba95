/*
 * One listener class serves several MainActivity buttons: the action fixed at construction sends
 * the click to openPrinter (0), showMore (1), navClicked (2) or, for any other value, callGoBack,
 * each receiving the clicked view.
 */
package app.core;

import android.view.View;

import net.ixreren.laundry.MainActivity;

/** Click listener that forwards to one of MainActivity's handlers, chosen by {@code action}. */
public final class MainActivityClickListener implements View.OnClickListener {
	public final int action;
	public final MainActivity activity;
	public MainActivityClickListener(MainActivity activity, int action) {
		this.action = action;
		this.activity = activity;
	}
	@Override
	public void onClick(View v) {
		switch (action) {
			case 0:
				activity.openPrinter(v);
				break;
			case 1:
				activity.showMore(v);
				break;
			case 2:
				activity.navClicked(v);
				break;
			default:
				activity.callGoBack(v);
				break;
		}
	}
}
