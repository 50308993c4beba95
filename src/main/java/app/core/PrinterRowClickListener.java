/*
 * Binds one printer row's click to PrinterActivity.pick, using the device and label captured when
 * the row was built. The clicked view is ignored, so the captured label is passed however the
 * click arrives.
 */
package app.core;

import android.view.View;
import android.widget.TextView;

import app.print.PrinterDevice;

import net.ixreren.laundry.PrinterActivity;

/**
 * Click handler for one printer row; it keeps no state and hands the device, its label and the
 * clicked view to PrinterActivity.pick.
 */
public final class PrinterRowClickListener implements View.OnClickListener {
    public final PrinterActivity activity;
    public final PrinterDevice device;
    public final TextView label;

    public PrinterRowClickListener(TextView label, PrinterDevice device, PrinterActivity activity) {
        this.activity = activity;
        this.device = device;
        this.label = label;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.activity.pick(this.device, this.label);
    }
}
