package app.geometry;

import android.graphics.Rect;

/** Immutable pair of rects, compared by value. */
public final class RectPair {
    /**
     * Both rects must be non-null, because equals, hashCode and toString use both of them.
     */
    public final Rect first, second;
    /** Creates a new {@link RectPair} instance. */
    public RectPair(Rect a, Rect b) { this.first = a; this.second = b; }
    /** {@inheritDoc} */
    @Override public boolean equals(Object o) {
        return o instanceof RectPair && ((RectPair) o).first.equals(first)
                && ((RectPair) o).second.equals(second);
    }
    /** {@inheritDoc} */
    @Override public int hashCode() { return first.hashCode() ^ second.hashCode(); }
    /** {@inheritDoc} */
    @Override public String toString() { return "Pair{" + first + " " + second + "}"; }
}
