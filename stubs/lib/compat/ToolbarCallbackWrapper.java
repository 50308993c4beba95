package compat;

import android.view.Window;

import widget.ToolbarItemCallback;

/** Stand-in for a renamed AppCompat piece (ToolbarActionBar's menu callback): only the members this app calls. */
public class ToolbarCallbackWrapper implements ToolbarItemCallback {
    public Owner owner;

    /** The action bar that owns the callback: only the members this app calls. */
    public static class Owner {
        public Window.Callback windowCallback;
    }
}
