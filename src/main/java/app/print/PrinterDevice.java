/*
 * Immutable description of one found printer. Its kind and address make up the key
 * BluetoothPrinterManager uses to drop repeats.
 */
package app.print;

import android.hardware.usb.UsbDevice;

public final class PrinterDevice {
	public final String kind, address, model, label;
	public final boolean secure;
	public final UsbDevice usbDevice;
	public final int port;

	public PrinterDevice(String kind, String address, String model, String label, boolean secure, UsbDevice usbDevice, int port) {
		this.kind = kind;
		this.address = address;
		this.model = model;
		this.label = label;
		this.secure = secure;
		this.usbDevice = usbDevice;
		this.port = port;
	}
}
