package androidx.appcompat.widget;

import menu.MenuCallback;
import widget.MenuItemClickListener;

/** Stand-in for the obfuscated AppCompat ActionMenuView: only the members this app calls. */
public class ActionMenuView {
    public MenuItemClickListener A;
    public MenuCallback v;
}
