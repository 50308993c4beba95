package accessibility;

/** Stand-in for a renamed AndroidX core piece (CollectionItemInfoCompat): only the members this app calls. */
public final class CollectionItemInfoCompat {
}
