package executor;

import java.util.concurrent.Executors;

public final class AppExecutors {
    public static volatile AppExecutors instance;
    // Kind 1 holds a plain lock object; any other kind holds an instance of kind 1.
    public final Object lock;

    /**
     * Any kind other than 1 builds one kind-1 instance as its lock, so the recursion stops after
     * one level.
     */
    public AppExecutors(int kind) {
        switch (kind) {
            case 1:
                lock = new Object();
                Executors.newFixedThreadPool(THREAD_COUNT, new PoolThreadFactory());
                return;
            default:
                lock = new AppExecutors(1);
                return;
        }
    }

    // The number of threads in the background pool
    private static final int THREAD_COUNT = 4;
}
