package compat;

import android.content.Context;
import android.widget.ArrayAdapter;

/** Stand-in for AppCompat's AlertController.CheckedItemAdapter (renamed): an ArrayAdapter over a dialog's items. */
public class ItemListAdapter extends ArrayAdapter<CharSequence> {
    /**
     * hasStableIds stays false here; AppCompat's CheckedItemAdapter reports true.
     */
    public ItemListAdapter(Context context, int resource, int textViewResourceId, CharSequence[] objects) {
        super(context, resource, textViewResourceId, objects);
    }
}
