/*
 * Keeps the label and printer a pairing check belongs to, so that when ConditionalRunnable runs
 * later the result reaches PrinterActivity.onPairResult with the same label and printer it started
 * from.
 */
package app.core;

import android.widget.TextView;

import net.ixreren.laundry.PrinterActivity;

import app.print.PrinterDevice;

public final class PrinterStatusUpdater {
	public final PrinterActivity activity;
	public final TextView label;
	public final PrinterDevice printer;
	public PrinterStatusUpdater(TextView label, PrinterDevice printer, PrinterActivity activity) {
		this.activity = activity;
		this.label = label;
		this.printer = printer;
	}
	/**
	 * paired is true only when the ConditionalRunnable value was BOND_BONDED.
	 */
	public final void updateStatus(boolean paired) {
		activity.onPairResult(label, printer, paired);
	}
}
