package androidx.appcompat.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * Stand-in for AppCompat's AlertController: only its nested RecycleListView, the ListView of a
 * dialog's list (inflated from layout select_dialog_list).
 */
public class AlertController {
    public static class RecycleListView extends ListView {
        public RecycleListView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }
}
