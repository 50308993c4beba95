package insets;

import android.graphics.Insets;
import android.view.WindowInsets;

import graphics.InsetValues;

/** Stand-in for a renamed AndroidX core piece (WindowInsetsCompat) over the platform WindowInsets: only the members this app calls. */
public final class WindowInsetsHolder {
    public static final WindowInsetsHolder CONSUMED = new WindowInsetsHolder(WindowInsets.CONSUMED);
    public final Impl impl;

    public WindowInsetsHolder(WindowInsets insets) {
        this.impl = new Impl(insets);
    }

    public static final class Impl {
        public final WindowInsets insets;

        public Impl(WindowInsets insets) {
            this.insets = insets;
        }

        /** The type bits (1 status bars, 2 navigation bars, 4 caption bar, 128 display cutout) are the platform's WindowInsets.Type bits. */
        public InsetValues getInsets(int typeMask) {
            // Needs API 30 for the platform's getInsets(int); AndroidX falls back on older
            // releases.
            Insets i = insets.getInsets(typeMask);
            return new InsetValues(i.left, i.top, i.right, i.bottom);
        }
    }
}
