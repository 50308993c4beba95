/*
 * Static pass-throughs to WindowInsets.Builder. They create a builder, either empty or seeded from
 * existing insets, and set its system-window or stable insets, forwarding the arguments unchanged.
 */
package app.core;

import android.graphics.Insets;
import android.view.WindowInsets;

public abstract class InsetsBuilderHelper {

    public static WindowInsets.Builder newBuilder() {
        return new WindowInsets.Builder();
    }

    public static WindowInsets.Builder newBuilderFrom(WindowInsets windowInsets) {
        return new WindowInsets.Builder(windowInsets);
    }

    public static void setSystemInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setSystemWindowInsets(insets);
    }

    public static void setStableInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setStableInsets(insets);
    }
}
