package insets;

import android.view.View;

/** Stand-in for a renamed AndroidX core piece (OnApplyWindowInsetsListener): only the members this app calls. */
public interface OnApplyInsetsListener {
    WindowInsetsHolder onApplyInsets(View v, WindowInsetsHolder insets);
}
