package compat;

/** Stand-in for a renamed AppCompat piece (AppCompatDelegate's auto night-mode manager): only the members this app calls. */
public class AutoThemeWatcher {
    public void onChange() {
    }
}
