package widgets;

import android.content.Context;
import android.widget.TextView;

/** Stand-in for a renamed AppCompat piece (AppCompatTextView): only the members this app calls. */
public class AppTextView extends TextView {
    public AppTextView(Context context) {
        super(context);
    }
}
