package widget;

import android.graphics.Typeface;

/** Stand-in for a renamed AppCompat widget piece (a view that takes a loaded font): only the members this app calls. */
public interface FontHolder {
    void apply(Typeface typeface);
}
