package widget;

import menu.MenuModel;
import menu.PresenterCallback;

/** Stand-in for a renamed AppCompat widget piece (ActionMenuPresenter): only the members this app calls. */
public class MenuBarPresenter {
    public PresenterCallback callback;
    public MenuModel menu;
}
