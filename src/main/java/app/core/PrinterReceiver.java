/*
 * Broadcast receiver with three roles chosen by kind, with target holding the object each role
 * acts on. Kind 0 handles a one-time permission result for PrinterActivity. Kind 1 feeds Bluetooth
 * discovery broadcasts to a BluetoothPrinterManager. Any other kind tells an AutoThemeWatcher that
 * something changed. Each branch casts target, so the creator must pair kind and target to match.
 */
package app.core;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.print.BluetoothPrinterManager;
import app.print.PrinterDevice;

import compat.AutoThemeWatcher;

import net.ixreren.laundry.PrinterActivity;

public final class PrinterReceiver extends BroadcastReceiver {
    public final int kind;
    public final Object target;

    public PrinterReceiver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            case 0:
                PrinterActivity printerActivity = (PrinterActivity) this.target;
                try {
                    // Unregisters itself first, so the result is handled at most once. An error,
                    // for example when the receiver is already unregistered, is ignored.
                    printerActivity.unregisterReceiver(this);
                } catch (Exception e) {
                }
                // A missing extra counts as a denial.
                boolean granted = intent.getBooleanExtra("permission", false);
                // The result is handed to PermissionResultTask, kind 1, and posted to the
                // activity's ui rather than handled inside onReceive.
                printerActivity.ui.post(new PermissionResultTask(this, granted, 1));
                break;
            case 1:
                BluetoothPrinterManager bluetoothPrinterManager = (BluetoothPrinterManager) this.target;
                String action = intent.getAction();
                if ("android.bluetooth.device.action.FOUND".equals(action)) {
                    BluetoothDevice bluetoothDevice = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                    if (bluetoothDevice != null) {
                        try {
                            // The bond state is read once and used both for the printer test and
                            // for the entry's text.
                            boolean bonded = bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED;
                            if (BluetoothPrinterManager.isPrinterDevice(bluetoothDevice, bonded)) {
                                String name;
                                // The display name is the trimmed device name, or the address if
                                // the name is null or blank. For example, "  P58 " becomes "P58".
                                // The detail line joins a fixed label, one of two bond-state words
                                // and the address with middle dots.
                                bluetoothPrinterManager.addDevice(new PrinterDevice("bt", bluetoothDevice.getAddress(), (name = bluetoothDevice.getName()) != null && !name.trim().isEmpty() ? name.trim() : bluetoothDevice.getAddress(), "بلوتوث \u00b7 " + (bonded ? "مقترنة" : "غير مقترنة") + " \u00b7 " + bluetoothDevice.getAddress(), bonded, null, 0));
                            }
                        } catch (SecurityException e2) {
                        }
                    }
                } else if ("android.bluetooth.adapter.action.DISCOVERY_FINISHED".equals(action)) {
                    // Discovery is stopped before the manager is told the task is done. Broadcasts
                    // with other actions are ignored.
                    bluetoothPrinterManager.stopDiscovery();
                    bluetoothPrinterManager.onTaskDone();
                }
                break;
            default:
                ((AutoThemeWatcher) this.target).onChange();
                break;
        }
    }
}
