package textcompat;

import android.widget.EdgeEffect;

/** Stand-in for a renamed AndroidX core piece (EdgeEffect pass-through): only the members this app calls. */
public final class EdgeEffectHelper {
    public static void onPull(EdgeEffect edgeEffect, float deltaDistance, float displacement) {
        edgeEffect.onPull(deltaDistance, displacement);
    }
}
