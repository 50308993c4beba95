/*
 * Runs one of several short jobs chosen by kind, with two untyped arguments that each case casts
 * itself, so callers must match the types their kind expects. The jobs cover bridge evaluation,
 * login failure display, printer tests, network and Bluetooth printer discovery, reporting a print
 * result, running an action under a lock and applying a typeface.
 */
package app.core;

import android.graphics.Typeface;
import android.widget.Button;

import java.net.InetSocketAddress;
import java.net.Socket;

import executor.ScopedLock;
import widget.FontHolder;

import net.ixreren.laundry.Bridge;
import net.ixreren.laundry.LoginActivity;
import net.ixreren.laundry.PrinterActivity;

import app.print.BluetoothPrinterManager;
import app.print.PrinterDevice;

public final class MultiTaskRunnable implements Runnable {
	public final int kind;
	public final Object first;
	public final Object second;
	public MultiTaskRunnable(Object first, int kind, Object second) {
		this.kind = kind;
		this.first = first;
		this.second = second;
	}
	@Override
	public void run() {
		switch (kind) {
			case 0:
				Bridge.evaluate((Bridge) first, (String) second);
				break;
			case 1:
				LoginActivity.forwardShowFailure((LoginActivity) first, (LoginResult) second);
				break;
			case 2:
				((PrinterActivity) first).runTest((Button) second);
				break;
			case 3:
				BluetoothPrinterManager manager = (BluetoothPrinterManager) first;
				PrinterDevice device = (PrinterDevice) second;
				// Discovery results are dropped once the manager is shut down.
				if (!manager.shutdown) {
					manager.callbacks.onPrinterFound(device);
				}
				break;
			case 4:
				// Probe the raw-print port; list the host as a network printer if it answers.
				BluetoothPrinterManager scanner = (BluetoothPrinterManager) first;
				String host = (String) second;
				if (!scanner.shutdown) {
					Socket socket = new Socket();
					try {
						// A host counts as a printer only if TCP port 9100 accepts within 450 ms;
						// any failure returns without adding it, and the socket is closed on both
						// paths.
						socket.connect(new InetSocketAddress(host, 9100), 450);
					} catch (Exception unreachable) {
						return;
					} finally {
						try {
							socket.close();
						} catch (Exception ignore) {
						}
					}
					scanner.addDevice(new PrinterDevice("net", host, "طابعة شبكة", (host + " : 9100"), true, null, 9100));
				}
				break;
			case 5:
				RenderCallback callback = (RenderCallback) first;
				String error = (String) second;
				// Here owner is the Bridge and request the call string, so success is simply error
				// == null.
				Bridge.finishCall((Bridge) callback.owner, (String) callback.request, (error == null), error);
				break;
			case 6:
				ScopedLock l = (ScopedLock) first;
				Runnable action = (Runnable) second;
				try {
					action.run();
				} finally {
					// The lock is released even when the action throws.
					l.release();
				}
				break;
			default:
				((FontHolder) first).apply((Typeface) second);
				break;
		}
	}
}
