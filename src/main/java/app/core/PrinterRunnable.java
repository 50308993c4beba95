/*
 * Posts a PrinterActivity job: index 0 starts the search, and any other index runs postUiUpdate,
 * both on whichever thread runs this.
 */
package app.core;

import net.ixreren.laundry.PrinterActivity;

public final class PrinterRunnable implements Runnable {
	public final int index;
	public final PrinterActivity activity;
	public PrinterRunnable(PrinterActivity activity, int index) {
		this.index = index;
		this.activity = activity;
	}
	@Override
	public void run() {
		switch (index) {
			case 0:
				activity.startSearch();
				break;
			default:
				PrinterActivity.postUiUpdate(activity);
				break;
		}
	}
}
