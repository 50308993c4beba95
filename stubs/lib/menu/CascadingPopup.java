package menu;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/** Stand-in for a renamed AppCompat menu piece (CascadingMenuPopup): only the members this app calls. */
public class CascadingPopup {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ArrayList showingMenus = new ArrayList();
}
