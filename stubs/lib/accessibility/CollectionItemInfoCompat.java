package accessibility;

/** Stand-in for a renamed AndroidX core piece (CollectionItemInfoCompat): only the members this app calls. */
public final class CollectionItemInfoCompat {
    /** The platform AccessibilityNodeInfo.CollectionItemInfo this wraps. */
    public final Object mInfo;

    CollectionItemInfoCompat(Object info) {
        mInfo = info;
    }
}
