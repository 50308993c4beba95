/*
 * Waits for the bond result of one Bluetooth device. Broadcasts for other addresses are ignored,
 * and a PIN pairing request is answered with a fixed PIN. The first BONDED or NONE state
 * unregisters the receiver and posts the outcome to the handler. The handled flag is shared with
 * the bond-timeout branch of RenderOrBondTask, so the outcome is reported once.
 */
package app.print;

import app.core.ConditionalRunnable;
import app.core.PrinterStatusUpdater;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import net.ixreren.laundry.PrinterActivity;

@SuppressWarnings("deprecation")
public final class BondStateReceiver extends BroadcastReceiver {
	public final String address;
	public final boolean[] handled;
	public final PrinterActivity activity;
	public final Handler handler;
	public final PrinterStatusUpdater callback;

	public BondStateReceiver(String address, boolean[] handled, PrinterActivity activity, Handler handler, PrinterStatusUpdater callback) {
		this.address = address;
		this.handled = handled;
		this.activity = activity;
		this.handler = handler;
		this.callback = callback;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		// Case-insensitive, so the stored address matches whatever letter case the broadcast uses.
		if (device == null || !address.equalsIgnoreCase(device.getAddress())) {
			return;
		}
		if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(intent.getAction())) {
			if (intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, -1) == BluetoothDevice.PAIRING_VARIANT_PIN) {
				try {
					device.setPin("0000".getBytes());
				} catch (Throwable ignored) {
				}
			}
			return;
		}
		// BONDING, or a missing extra that reads as ERROR, falls through with no action, and the
		// receiver keeps listening.
		int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
		if (state == BluetoothDevice.BOND_BONDED || state == BluetoothDevice.BOND_NONE) {
			if (!handled[0]) {
				handled[0] = true;
				try {
					activity.unregisterReceiver(this);
				} catch (Exception ignored) {
				}
				handler.post(new ConditionalRunnable(callback, state, 1));
			}
		}
	}
}
