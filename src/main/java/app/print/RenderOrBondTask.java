/*
 * Timeout runnable with two forms chosen by constructor. The render form (mode 1) ends a WebView
 * render that has produced no result; the bond form (mode 0) ends a Bluetooth pairing wait. Both
 * test and set a done flag shared with the normal completion path, so whichever runs first reports
 * and the other does nothing. The Object fields hold different types per mode and are cast back in
 * run.
 */
package app.print;

import app.core.PrinterStatusUpdater;
import app.core.RenderCallback;

import android.bluetooth.BluetoothDevice;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.emoji2.text.p_2;

import net.ixreren.laundry.MainActivity;
import net.ixreren.laundry.PrinterActivity;
import net.ixreren.laundry.R;

public final class RenderOrBondTask implements Runnable {
	public final int mode;
	public final Object context;
	public final boolean[] done;
	public final Object container;
	public final Object payload;
	public final Object listener;

	public RenderOrBondTask(p_2 context, boolean[] done, FrameLayout container, WebView payload, RenderCallback listener) {
		this.mode = 1;
		this.context = context;
		this.done = done;
		this.container = container;
		this.payload = payload;
		this.listener = listener;
	}

	public RenderOrBondTask(boolean[] done, PrinterActivity context, BondStateReceiver receiver, PrinterStatusUpdater updater, BluetoothDevice device) {
		this.mode = 0;
		this.done = done;
		this.context = context;
		this.container = receiver;
		this.payload = updater;
		this.listener = device;
	}

	@Override
	public final void run() {
		switch (this.mode) {
			case 0 -> {
				PrinterActivity context = (PrinterActivity) this.context;
				BondStateReceiver receiver = (BondStateReceiver) this.container;
				PrinterStatusUpdater updater = (PrinterStatusUpdater) this.payload;
				BluetoothDevice device = (BluetoothDevice) this.listener;
				if (!done[0]) {
					done[0] = true;
					try {
						context.unregisterReceiver(receiver);
					} catch (Exception ignored) {
					}
					// Reports the device's current bond state, so a pairing that completed without
					// a matching broadcast still counts as bonded.
					updater.updateStatus(device.getBondState() == BluetoothDevice.BOND_BONDED);
				}
			}
			default -> {
				p_2 context = (p_2) this.context;
				FrameLayout container = (FrameLayout) this.container;
				WebView payload = (WebView) this.payload;
				RenderCallback listener = (RenderCallback) this.listener;
				if (!done[0]) {
					done[0] = true;
					context.f(container, payload);
					// The listener gets a null bitmap and the generic render error text.
					listener.onRendered(null, ((MainActivity) context.a).getString(R.string.err_render));
				}
			}
		}
	}
}
