/*
 * Runnable for PrintDispatcher. Mode 0 stores the built-in printer as the current printer; any
 * other mode opens PrinterActivity from the dispatcher's activity.
 */
package app.print;

import android.app.Activity;
import android.content.Intent;

import net.ixreren.laundry.PrinterActivity;

public final class PrinterLaunchTask implements Runnable {
	public final int mode;
	public final PrintDispatcher owner;

	public PrinterLaunchTask(PrintDispatcher owner, int mode) {
		this.mode = mode;
		this.owner = owner;
	}

	@Override
	public final void run() {
		switch (this.mode) {
			case 0 -> owner.printBuiltin();
			default -> {
				Activity activity = owner.activity;
				activity.startActivity(new Intent(activity, PrinterActivity.class));
			}
		}
	}
}
