package menu;

/** Stand-in for a renamed AppCompat menu piece (MenuBuilder): only the members this app calls. */
public class MenuModel {
    public MenuModel getRootMenu() {
        return this;
    }

    /**
     * Closes nothing, unlike MenuBuilder, which notifies its presenters.
     */
    public void close(boolean closeAllMenus) {
    }
}
