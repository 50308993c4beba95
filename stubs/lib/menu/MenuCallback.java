package menu;

import android.view.MenuItem;

/** Stand-in for a renamed AppCompat menu piece (MenuBuilder.Callback): only the members this app calls. */
public interface MenuCallback {
    boolean onMenuItemSelected(MenuModel menu, MenuItem item);

    void onMenuModeChange(MenuModel menu);
}
