package collection;

/** Stand-in for a renamed AndroidX collection piece (SparseArrayCompat): only the members this app calls. */
public final class ObjectBuffer {
    public Object[] values = new Object[10];
    public int size;
}
