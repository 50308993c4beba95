/*
 * Carries the USB permission answer from a PrinterReceiver to PrinterActivity as a posted
 * Runnable. run casts the receiver's target to PrinterActivity and passes the granted flag on.
 */
package app.core;

import net.ixreren.laundry.PrinterActivity;

/**
 * The USB permission reply that PrinterReceiver (kind 0) posts to PrinterActivity's UI handler.
 */
public final class PermissionResultTask implements Runnable {
	public final int kind;
	public final PrinterReceiver receiver;
	public final boolean granted;
	public PermissionResultTask(PrinterReceiver receiver, boolean granted, int kind) {
		this.kind = kind;
		this.receiver = receiver;
		this.granted = granted;
	}
	@Override
	public void run() {
		((PrinterActivity) receiver.target).onUsbPermission(granted);
	}
}
