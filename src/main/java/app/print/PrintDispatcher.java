/*
 * Sends a byte payload to the output chosen in the saved settings, and can store the built-in
 * printer as that choice. print switches on the stored mode: Bluetooth, network, USB or the
 * built-in service. When no mode fits, it throws with a localized message. The constructor also
 * builds the render context, whose b holds a main-thread Handler and whose a holds the activity;
 * the render tasks cast these back.
 */
package app.print;

import app.core.SettingsStore;

import app.geometry.AppHelper;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;

import androidx.emoji2.text.p_2;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.ixreren.laundry.MainActivity;
import net.ixreren.laundry.R;

/** Sends print data to the printer chosen in the saved settings. */
public final class PrintDispatcher {
	public final MainActivity activity;
	public final SettingsStore settings;

	// Single background worker thread
	public final ExecutorService worker = Executors.newSingleThreadExecutor();
	public volatile boolean running = false;

	public final p_2 renderContext;

	public PrintDispatcher(MainActivity activity, SettingsStore settings) {
		this.activity = activity;
		this.settings = settings;
		p_2 context = new p_2();
		context.b = new Handler(Looper.getMainLooper());
		context.a = activity;
		this.renderContext = context;
	}

	/**
	 * Returns silently when the built-in printer service is missing. Otherwise it stores mode
	 * "sunmi" with the paper width for the detected model and keeps the saved feed, threshold and
	 * copies (feed 4 and copies 1 when unset).
	 */
	public final void printBuiltin() {
		Context c = activity;
		if (!AppHelper.isPrinterServiceAvailable(c)) return;
		int w = AppHelper.paperWidthFor(AppHelper.fetchPrinterModel(c));
		String lbl = c.getString(R.string.p_builtin);
		int f = settings.prefs.getInt("p_feed", 4), mth = settings.getPrinterThreshold();
		int cop = settings.prefs.getInt("p_copies", 1);
		settings.savePrinterSettings("sunmi", "", 0, "", lbl, w, f, mth, true, cop);
	}

	public final void print(byte[] png) throws Exception {
		String mode = settings.getPrinterMode();
		SharedPreferences prefs = settings.prefs;
		switch (mode) {
			case "bt" -> PrinterTransport.printViaBluetooth(settings.getPrinterMac(), png);
			// When nothing is saved, the port defaults to 9100 and the address to an empty string.
			case "net" -> PrinterTransport.printViaNetwork(prefs.getString("p_ip", ""), prefs.getInt("p_port", 9100), png);
			case "usb" -> {
				ArrayList<UsbDevice> usbs = PrinterTransport.listUsbPrinters(activity);
				if (usbs.isEmpty()) throw new Exception(activity.getString(R.string.err_usb_none));
				UsbDevice target = usbs.get(0);
				for (UsbDevice d : usbs) {
					// The saved name is compared with the vendor:product key, e.g. vendor 1 and
					// product 2 give "1:2". With no match, the first listed printer is used.
					if (settings.getPrinterName().equals(deviceKey(d))) {
						target = d;
						break;
					}
				}
				PrinterTransport.printViaUsb(activity, target, png);
			}
			case "sunmi" -> AppHelper.sendRawToPrinter(activity, png);
			default -> throw new Exception(activity.getString(R.string.err_no_printer));
		}
	}

	/** Identity of a USB device as vendor id and product id. */
	public static String deviceKey(UsbDevice d) {
		return d.getVendorId() + ":" + d.getProductId();
	}

}
