package widget;

import android.view.MenuItem;

import menu.MenuItemModel;
import menu.MenuModel;

/** Stand-in for a renamed AppCompat widget piece (MenuItemHoverListener): only the members this app calls. */
public interface ItemHoverListener {
    void onItemHoverExit(MenuModel menu, MenuItem item);

    void onItemHoverEnter(MenuModel menu, MenuItemModel item);
}
