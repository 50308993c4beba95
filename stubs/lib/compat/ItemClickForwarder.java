package compat;

import android.view.View;
import android.widget.AdapterView;

/**
 * Stand-in for AppCompat's list click handler of AlertController.AlertParams (renamed): hands a
 * row click to the dialog's item listener as (dialog, position). A plain list then closes the
 * dialog; a single-choice list stays open (its listener closes it).
 */
public final class ItemClickForwarder implements AdapterView.OnItemClickListener {
    public final DialogParams params;
    public final DialogController controller;

    public ItemClickForwarder(DialogParams params, DialogController controller) {
        this.params = params;
        this.controller = controller;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        params.itemClickListener.onClick(controller.dialog, position);
        if (!params.singleChoice) controller.dialog.dismiss();
    }
}
