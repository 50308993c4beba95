/*
 * Runs a Bridge job on whatever thread executes it: kind 0 opens the printer activity, and any
 * other kind runs the print system.
 */
package app.core;

import net.ixreren.laundry.Bridge;

public final class BridgeRunnable implements Runnable {
	public final int kind;
	public final Bridge bridge;
	public BridgeRunnable(Bridge bridge, int kind) {
		this.kind = kind;
		this.bridge = bridge;
	}
	@Override
	public void run() {
		switch (kind) {
			case 0:
				Bridge.openPrinterActivity(bridge);
				break;
			default:
				Bridge.runPrintSystem(bridge);
				break;
		}
	}
}
