package executor;

/** Stand-in for a renamed library lock that MultiTaskRunnable releases after its action: only the members this app calls. */
public final class ScopedLock {
    public void release() {
    }
}
