package menu;

/** Stand-in for a renamed AppCompat menu piece (SubMenuBuilder): only the members this app calls. */
public class SubMenuModel extends MenuModel {
    /**
     * Inherits getRootMenu, which returns this submenu, not its parent's root as SubMenuBuilder
     * does.
     */
    public MenuModel parentMenu;
    public MenuItemModel item;
}
