package viewcompat;

import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;

/** Stand-in for a renamed AndroidX core piece (unhandled key event manager tag): only the members this app calls. */
public final class UnhandledKeyTag {
    public static final ArrayList viewsWithListeners = new ArrayList();
    public WeakHashMap viewsContainingListeners;
    public SparseArray capturedKeys;
    public WeakReference lastDispatchedEvent;
}
