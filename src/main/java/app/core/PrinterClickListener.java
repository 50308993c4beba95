package app.core;

import android.view.View;

import net.ixreren.laundry.PrinterActivity;

public final class PrinterClickListener implements View.OnClickListener {
	public final int index;
	public final PrinterActivity activity;
	public PrinterClickListener(PrinterActivity activity, int index) {
		this.index = index;
		this.activity = activity;
	}
	@Override
	public void onClick(View v) {
		// Indexes 0 to 5 pick a handler, and any other index runs testCurrentClick. The index is
		// fixed at construction.
		switch (index) {
			case 0:
				PrinterActivity.testPrintClick(activity, v);
				break;
			case 1:
				PrinterActivity.saveAndExit(activity, v);
				break;
			case 2:
				PrinterActivity.closeAndSave(activity, v);
				break;
			case 3:
				PrinterActivity.toggleSearch(activity, v);
				break;
			case 4:
				PrinterActivity.scanBtClick(activity, v);
				break;
			case 5:
				PrinterActivity.rescanUsb(activity, v);
				break;
			default:
				PrinterActivity.testCurrentClick(activity, v);
				break;
		}
	}
}
