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
		// Indexes 0 to 5 pick a handler, and any other index runs handleCurrentTest. The index is
		// fixed at construction.
		switch (index) {
			case 0:
				activity.handleTest(v);
				break;
			case 1:
				activity.handleSave(v);
				break;
			case 2:
				activity.handleCloseClick(v);
				break;
			case 3:
				activity.handleSearchToggle(v);
				break;
			case 4:
				activity.handleBtScan(v);
				break;
			case 5:
				activity.handleUsbScan(v);
				break;
			default:
				activity.handleCurrentTest(v);
				break;
		}
	}
}
