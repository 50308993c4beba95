package widget;

import androidx.appcompat.widget.Toolbar;

/** Stand-in for a renamed AppCompat widget piece (Toolbar's menu view click listener): only the members this app calls. */
public class ToolbarMenuItemListener implements MenuItemClickListener {
    public Toolbar toolbar;
}
