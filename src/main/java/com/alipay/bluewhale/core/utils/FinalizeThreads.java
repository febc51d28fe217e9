package com.alipay.bluewhale.core.utils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Daemon threads that close readers and producers handed over from finalizers, so the closing
 * never runs on the finalizer or the caller's thread.
 */
public class FinalizeThreads {
    private static final int THREADS = 4;

    /**
     * Core equals max and the queue is unbounded, so at most 4 threads run, extra tasks wait, and
     * none are rejected.
     */
    private static final ThreadPoolExecutor POOL = new ThreadPoolExecutor(THREADS, THREADS, 60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                private final AtomicInteger seq = new AtomicInteger(0);

                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "FinalizeThreads-" + seq.incrementAndGet());
                    // Daemon threads do not keep the JVM alive, so queued closes may not run at
                    // exit.
                    t.setDaemon(true);
                    return t;
                }
            });

    public static ThreadPoolExecutor getPool() {
        return POOL;
    }

    /** Close tasks waiting or running. */
    public static int getPoolSize() {
        // Both counts are separate snapshots, so the sum is approximate.
        return POOL.getQueue().size() + POOL.getActiveCount();
    }
}
