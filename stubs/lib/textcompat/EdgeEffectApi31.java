package textcompat;

import android.widget.EdgeEffect;

/** Stand-in for a renamed AndroidX core piece (API 31 EdgeEffect pass-throughs): only the members this app calls. */
public final class EdgeEffectApi31 {
    public static float onPullDistance(EdgeEffect edgeEffect, float deltaDistance, float displacement) {
        return edgeEffect.onPullDistance(deltaDistance, displacement);
    }

    public static float getDistance(EdgeEffect edgeEffect) {
        return edgeEffect.getDistance();
    }
}
