package viewcompat;

import android.view.KeyEvent;

/** Stand-in for a renamed AndroidX core piece (key event dispatcher): only the members this app calls. */
public interface KeyEventDispatcher {
    boolean superDispatchKeyEvent(KeyEvent event);
}
