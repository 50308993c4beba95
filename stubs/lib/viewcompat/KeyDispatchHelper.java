package viewcompat;

import android.view.KeyEvent;
import android.view.View;

import java.util.WeakHashMap;

/** Stand-in for a renamed AndroidX core piece (view compat key dispatch): only the members this app calls. */
public final class KeyDispatchHelper {
    public static final WeakHashMap trackedViews = new WeakHashMap();

    /** No unhandled-key listeners are kept by this stand-in, so nothing handles the event here. */
    public static boolean dispatchUnhandledKeyEvent(View view, KeyEvent event) {
        return false;
    }
}
