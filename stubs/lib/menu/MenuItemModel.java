package menu;

/** Stand-in for a renamed AppCompat menu piece (MenuItemImpl): only its name is used. */
public class MenuItemModel {
}
