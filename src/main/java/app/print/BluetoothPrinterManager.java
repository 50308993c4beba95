package app.print;

import app.core.MultiTaskRunnable;
import app.core.PrinterReceiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import net.ixreren.laundry.PrinterActivity;

/**
 * Collects printers found by Bluetooth discovery and by scanning the local
 * subnets, posting each newly found device to the main thread.
 */
@SuppressWarnings("deprecation")
public final class BluetoothPrinterManager {

	/** What the search reports to the screen. */
	public interface DiscoveryListener {
		void onPrinterFound(PrinterDevice d);

		void onSearchComplete();

		void onError(String m);
	}

	public final PrinterActivity activity;
	public final DiscoveryListener callbacks;
	public final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Synchronized because discovery and scan threads add keys concurrently. Keys have the form
	 * "kind:address".
	 */
	public final Set<String> foundDevices = Collections.synchronizedSet(new HashSet<>());
	/**
	 * Counts running search sources; onTaskDone decrements it.
	 */
	public final AtomicInteger pendingTasks = new AtomicInteger(0);

	public ExecutorService executor;
	public PrinterReceiver discoveryReceiver;
	/**
	 * Volatile because stop() sets it while worker threads read it.
	 */
	public volatile boolean shutdown = false;

	public BluetoothPrinterManager(PrinterActivity activity, DiscoveryListener callbacks) {
		this.activity = activity;
		this.callbacks = callbacks;
	}

	/**
	 * A null name counts as empty, so it matches no keyword and never makes a named uncategorized
	 * device. In the last return, && binds tighter than ||, so acceptAll alone is enough.
	 */
	@SuppressWarnings("MissingPermission")
	public static boolean isPrinterDevice(BluetoothDevice d, boolean acceptAll) {
		String dName = d.getName() == null ? "" : d.getName().toLowerCase(Locale.ROOT);

		// Keywords common in printer names
		boolean nameMatches = dName.matches(".*(print|pos|pt-|mpt|rpp|xp-|zj|mtp|bixolon|epson|star|sunmi|goojprt|hprt|gprinter|inner|thermal|receipt|58|80).*");

		BluetoothClass bc = d.getBluetoothClass();
		// A missing Bluetooth class is treated as uncategorized.
		int majorDeviceClass = bc == null ? BluetoothClass.Device.Major.UNCATEGORIZED : bc.getMajorDeviceClass();

		// Always reject phones, computers, audio/video, wearables, health devices and toys
		if (majorDeviceClass == BluetoothClass.Device.Major.PHONE ||
				majorDeviceClass == BluetoothClass.Device.Major.COMPUTER ||
				majorDeviceClass == BluetoothClass.Device.Major.AUDIO_VIDEO ||
				majorDeviceClass == BluetoothClass.Device.Major.WEARABLE ||
				majorDeviceClass == BluetoothClass.Device.Major.HEALTH ||
				majorDeviceClass == BluetoothClass.Device.Major.TOY) {
			return false;
		}

		// Accept imaging devices and printer-like names
		if (majorDeviceClass == BluetoothClass.Device.Major.IMAGING || nameMatches) {
			return true;
		}

		// Otherwise accept everything when asked to, else only named uncategorized devices
		return acceptAll || majorDeviceClass == BluetoothClass.Device.Major.UNCATEGORIZED && !dName.isEmpty();
	}

	@SuppressWarnings("MissingPermission")
	public final void addDevice(PrinterDevice pd) {
		// The same address with a different kind counts as a new device. add() returns false for a
		// repeated key.
		String key = pd.kind + ":" + pd.address;
		if (foundDevices.add(key)) {
			mainHandler.post(new MultiTaskRunnable(this, 3, pd));
		}
	}

	// When the last pending task is done, finish the search on the main thread.
	public final void onTaskDone() {
		// Uses <= 0, so every call at or below zero posts the finish step again.
		if (pendingTasks.decrementAndGet() <= 0) {
			mainHandler.post(new NetScanTask(this, 3));
		}
	}

	public final void stop() {
		shutdown = true;
		// shutdownNow drops queued probes and interrupts running ones.
		if (executor != null) executor.shutdownNow();
		stopDiscovery();
	}

	public final void stopDiscovery() {
		if (discoveryReceiver != null) {
			try {
				activity.unregisterReceiver(discoveryReceiver);
			} catch (Exception ignored) {
			}
			// Cleared so a later stop does not unregister the receiver again.
			discoveryReceiver = null;
		}
		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			// A SecurityException from missing Bluetooth permission is swallowed.
			if (adapter != null && adapter.isDiscovering()) adapter.cancelDiscovery();
		} catch (SecurityException ignored) {
		}
	}

}
