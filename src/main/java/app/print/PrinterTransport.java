/*
 * Sends an already-built byte payload to a printer over USB, Bluetooth RFCOMM or a raw TCP socket.
 * Each print method first checks its preconditions, throwing an Exception with an Arabic message
 * meant for the user. It then writes the payload in chunks and closes its channel in a finally
 * block. findPrinterInterface picks the USB interface for both listing and printing.
 */
package app.print;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

public abstract class PrinterTransport {
    /**
     * Service record UUID passed to createRfcommSocketToServiceRecord when the Bluetooth socket is
     * opened.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * The caller must already hold USB permission for the device; this method only checks it and
     * does not request it.
     */
    public static void printViaUsb(Context context, UsbDevice usbDevice, byte[] data) throws Exception {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null || usbDevice == null) {
            throw new Exception("لا طابعة USB موصولة");
        }
        if (!usbManager.hasPermission(usbDevice)) {
            throw new Exception("لم يُؤذن للتطبيق باستعمال الطابعة — أعد التوصيل واقبل الإذن");
        }
        UsbInterface printerInterface = findPrinterInterface(usbDevice);
        if (printerInterface == null) {
            throw new Exception("الجهاز الموصول ليس طابعة");
        }
        // findPrinterInterface ensures the chosen interface has a bulk OUT endpoint, but the
        // endpoint itself still has to be found again here.
        UsbEndpoint usbEndpoint = null;
        int i = 0;
        while (true) {
            if (i >= printerInterface.getEndpointCount()) {
                break;
            }
            UsbEndpoint endpoint = printerInterface.getEndpoint(i);
            // bulk endpoint, host-to-device direction
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                usbEndpoint = endpoint;
                break;
            }
            i++;
        }
        if (usbEndpoint == null) {
            throw new Exception("الطابعة بلا منفذ إرسال");
        }
        UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
        if (connection == null) {
            throw new Exception("تعذّر فتح الطابعة");
        }
        try {
            // Passing true asks the system to detach any kernel driver holding the interface
            // before claiming it.
            if (!connection.claimInterface(printerInterface, true)) {
                throw new Exception("الطابعة مشغولة بتطبيق آخر");
            }
            // Chunk size is the endpoint's max packet size, but never under 64 bytes. For example,
            // with a 512-byte packet size and 1300 bytes of data, chunks of 512, 512 and 276 are
            // sent, and offset steps 0, 512, 1024, then 1536, which ends the loop.
            int max = Math.max(64, usbEndpoint.getMaxPacketSize());
            int offset = 0;
            // Empty data skips the loop, so the device is opened and closed without any transfer.
            while (offset < data.length) {
                int min = Math.min(max, data.length - offset);
                byte[] chunk = new byte[min];
                System.arraycopy(data, offset, chunk, 0, min);
                // Each chunk waits up to 5000 ms, and a negative result from bulkTransfer ends the
                // job with an exception.
                if (connection.bulkTransfer(usbEndpoint, chunk, min, 5000) >= 0) {
                    offset += max;
                } else {
                    throw new Exception("انقطع الإرسال إلى الطابعة");
                }
            }
        } finally {
            // The interface is released even when claiming failed; any error from that is
            // swallowed so that close still runs.
            try {
                connection.releaseInterface(printerInterface);
            } catch (Exception ignored) {
            }
            connection.close();
        }
    }

    /**
     * Lists connected devices that have at least one interface with a bulk OUT endpoint; an absent
     * UsbManager gives an empty list.
     */
    public static ArrayList<UsbDevice> listUsbPrinters(Context context) {
        ArrayList<UsbDevice> arrayList = new ArrayList<>();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager != null) {
            Iterator<UsbDevice> it = usbManager.getDeviceList().values().iterator();
            while (it.hasNext()) {
                UsbDevice next = it.next();
                if (findPrinterInterface(next) != null) {
                    arrayList.add(next);
                }
            }
        }
        return arrayList;
    }

    /**
     * Returns the first interface with a bulk OUT endpoint, preferring one of the USB printer class.
     */
    public static UsbInterface findPrinterInterface(UsbDevice usbDevice) {
        UsbInterface fallback = null;
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            UsbInterface candidate = usbDevice.getInterface(i);
            int endpointIndex = 0;
            while (true) {
                if (endpointIndex >= candidate.getEndpointCount()) {
                    break;
                }
                UsbEndpoint endpoint = candidate.getEndpoint(endpointIndex);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    if (candidate.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                        return candidate;
                    }
                    if (fallback == null) {
                        fallback = candidate;
                    }
                    // Only the first bulk OUT endpoint of each interface is checked. For example,
                    // a device with a vendor interface 0 and a printer-class interface 1, both
                    // with bulk OUT endpoints, returns interface 1; without the printer class it
                    // returns interface 0.
                    break;
                } else {
                    endpointIndex++;
                }
            }
        }
        return fallback;
    }

    public static void printViaBluetooth(String address, byte[] data) throws Exception {
        if (address == null || address.trim().isEmpty()) {
            throw new Exception("لم تُختر طابعة البلوتوث");
        }
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            throw new Exception("لا بلوتوث في هذا الجهاز");
        }
        if (!bluetoothAdapter.isEnabled()) {
            throw new Exception("البلوتوث مغلق — افتحه ثم أعد الطباعة");
        }
        BluetoothDevice remoteDevice = bluetoothAdapter.getRemoteDevice(address.trim());
        BluetoothSocket bluetoothSocket = null;
        try {
            try {
                bluetoothSocket = remoteDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                // Discovery is cancelled before connect because an ongoing scan slows the
                // connection.
                bluetoothAdapter.cancelDiscovery();
                bluetoothSocket.connect();
                OutputStream outputStream = bluetoothSocket.getOutputStream();
                int i = 0;
                // Writes 1024-byte chunks with a 24 ms pause after each, so 2500 bytes go out as
                // 1024, 1024 and 452. The 400 ms pause afterwards keeps the socket open a little
                // longer before the finally closes it.
                while (i < data.length) {
                    int min = Math.min(1024, data.length - i);
                    outputStream.write(data, i, min);
                    outputStream.flush();
                    i += min;
                    Thread.sleep(24L);
                }
                Thread.sleep(400L);
            } catch (IOException e) {
                throw new Exception("تعذّر الاتصال بالطابعة — تأكد أنها مفتوحة ومقترنة");
            }
        } catch (SecurityException e) {
            // A missing Bluetooth permission surfaces here as SecurityException. The Exception
            // thrown by the inner IOException handler is not caught again and passes through.
            throw new Exception("صلاحية البلوتوث غير ممنوحة — امنحها من إعدادات التطبيق");
        } finally {
            if (bluetoothSocket != null) {
                try {
                    bluetoothSocket.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    public static void printViaNetwork(String host, int port, byte[] data) throws Exception {
        if (host == null || host.trim().isEmpty()) {
            throw new Exception("لم يُضبط عنوان الطابعة");
        }
        // A port of zero or below falls back to 9100.
        int targetPort = port > 0 ? port : 9100;
        Socket socket = new Socket();
        try {
            // Connect waits up to 8000 ms, and a timeout there raises SocketTimeoutException;
            // setSoTimeout then bounds blocking reads at 12000 ms.
            socket.connect(new InetSocketAddress(host.trim(), targetPort), 8000);
            socket.setSoTimeout(12000);
            OutputStream outputStream = socket.getOutputStream();
            int offset = 0;
            while (offset < data.length) {
                int min = Math.min(4096, data.length - offset);
                outputStream.write(data, offset, min);
                outputStream.flush();
                offset += min;
            }
            Thread.sleep(300L);
        } catch (ConnectException e) {
            // Refused connections and timeouts get their own messages; other I/O failures, such as
            // an unresolved host, reach the caller unchanged.
            throw new Exception("الطابعة رفضت الاتصال — راجع العنوان والمنفذ");
        } catch (SocketTimeoutException e) {
            throw new Exception("الطابعة لم تستجب — تأكد أنها مفتوحة وعلى نفس الشبكة");
        } finally {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }
}
