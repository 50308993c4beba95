package viewcompat;

import android.view.View;

import insets.OnApplyInsetsListener;
import insets.WindowInsetsHolder;

/** Stand-in for a renamed AndroidX core piece (ViewCompat): only the members this app calls. */
public final class ViewUtil {
    /** Hands each platform WindowInsets to the listener wrapped in a holder and returns the platform insets it gives back. */
    public static void setWindowInsetsListener(View view, OnApplyInsetsListener listener) {
        // A null listener still installs a lambda that throws when insets arrive, whereas
        // ViewCompat clears the listener.
        view.setOnApplyWindowInsetsListener((v, insets) -> listener.onApplyInsets(v, new WindowInsetsHolder(insets)).impl.insets);
    }
}
