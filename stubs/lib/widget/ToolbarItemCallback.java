package widget;

/** Stand-in for a renamed AppCompat widget piece (Toolbar.OnMenuItemClickListener): only its name is used. */
public interface ToolbarItemCallback {
}
