package menu;

/** Stand-in for a renamed AppCompat menu piece (MenuPresenter.Callback): only the members this app calls. */
public interface PresenterCallback {
    void onCloseMenu(MenuModel menu, boolean allMenusAreClosing);

    boolean onOpenSubMenu(MenuModel subMenu);
}
