package menu;

import android.content.DialogInterface;

/** Stand-in for a renamed AppCompat menu piece (a dialog key listener): only the members this app calls. */
public interface MenuKeyHandler extends DialogInterface.OnKeyListener {
}
