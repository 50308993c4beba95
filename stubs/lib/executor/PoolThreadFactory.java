package executor;

import java.util.concurrent.ThreadFactory;

/** Stand-in for a renamed AndroidX arch piece (the background pool's thread factory): only the members this app calls. */
public final class PoolThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable r) {
        return new Thread(r);
    }
}
