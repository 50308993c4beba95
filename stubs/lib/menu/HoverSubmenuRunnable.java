package menu;

/** Stand-in for a renamed AppCompat menu piece (the delayed hover step of a cascading menu): only the members this app calls. */
public final class HoverSubmenuRunnable implements Runnable {
    public final Object owner;
    public final ShownMenuInfo next;
    public final MenuItemModel item;
    public final MenuModel menu;

    public HoverSubmenuRunnable(Object owner, ShownMenuInfo next, MenuItemModel item, MenuModel menu) {
        this.owner = owner;
        this.next = next;
        this.item = item;
        this.menu = menu;
    }

    /**
     * Does nothing; AppCompat's step closes the next menu and opens the item's submenu.
     */
    @Override
    public void run() {
    }
}
