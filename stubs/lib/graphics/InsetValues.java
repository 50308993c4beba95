package graphics;

/** Stand-in for a renamed AndroidX core piece (Insets): only the members this app calls. */
public final class InsetValues {
    public final int left, top, right, bottom;

    public InsetValues(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
