/*
 * Routes a list-dialog item click back to MainActivity, picking the handler by the kind fixed at
 * construction and casting data to the type that handler expects. The dialog and the clicked index
 * pass through unchanged.
 */
package app.core;

import android.content.DialogInterface;

import java.util.List;

import net.ixreren.laundry.MainActivity;

/**
 * Item click of a MainActivity list dialog. Kind 0 picks a zoom level (data is the int[] of
 * levels); any other value picks a saved site (data is the list of sites).
 */
public final class ChoiceListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final Object data;
    public final int kind;

    public ChoiceListener(MainActivity activity, Object data, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.data = data;
    }

    @Override // android.content.DialogInterface.OnClickListener
    @SuppressWarnings("unchecked")
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                // data must be an int[] when kind is 0, or this cast throws ClassCastException at
                // click time.
                this.activity.zoomChosen((int[]) this.data, dialog, which);
                break;
            default:
                // The cast is unchecked: because of erasure, a list with the wrong element type
                // only fails later, inside siteChosen.
                this.activity.siteChosen((List<String[]>) this.data, dialog, which);
                break;
        }
    }
}
