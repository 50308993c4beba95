/*
 * Wraps a target and one int as a Runnable so a result can be posted to another thread; the kind
 * decides whether target is cast to PrinterActivity or PrinterStatusUpdater, so a mismatched pair
 * throws ClassCastException when run.
 */
package app.core;

import android.bluetooth.BluetoothDevice;

import net.ixreren.laundry.PrinterActivity;

public final class ConditionalRunnable implements Runnable {
	public final int kind;
	public final Object target;
	public final int value;
	public ConditionalRunnable(Object target, int value, int kind) {
		this.kind = kind;
		this.target = target;
		this.value = value;
	}
	@Override
	public void run() {
		// Kind 0 passes value as the picked width. Otherwise only BOND_BONDED yields true.
		switch (kind) {
			case 0:
				((PrinterActivity) target).applyWidth(value);
				break;
			default:
				((PrinterStatusUpdater) target).updateStatus(value == BluetoothDevice.BOND_BONDED);
				break;
		}
	}
}
