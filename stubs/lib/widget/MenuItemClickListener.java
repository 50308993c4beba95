package widget;

/** Stand-in for a renamed AppCompat widget piece (ActionMenuView.OnMenuItemClickListener): only its name is used. */
public interface MenuItemClickListener {
}
