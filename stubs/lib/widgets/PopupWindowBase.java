package widgets;

import android.content.Context;
import android.widget.PopupWindow;

/** Stand-in for a renamed AppCompat piece (AppCompatPopupWindow): only the members this app calls. */
public class PopupWindowBase extends PopupWindow {
    public PopupWindowBase(Context context) {
        super(context);
    }
}
