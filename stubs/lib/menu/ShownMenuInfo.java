package menu;

/** Stand-in for a renamed AppCompat menu piece (a showing cascading menu's info): only the members this app calls. */
public class ShownMenuInfo {
    public MenuModel menu;
}
