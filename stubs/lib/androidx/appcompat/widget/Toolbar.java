package androidx.appcompat.widget;

import widget.ToolbarItemCallback;

/** Stand-in for the obfuscated AppCompat Toolbar: only the members this app calls. */
public class Toolbar {
    public MenuHost G;
    public ToolbarItemCallback I;

    /** The obfuscated type of field G: only the members this app calls. */
    public static class MenuHost {
        public void b() {
        }
    }
}
