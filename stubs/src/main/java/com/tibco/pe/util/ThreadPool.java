// Stand-in for the integration engine's com.tibco.pe.util.ThreadPool: a fixed pool of named daemon threads.
package com.tibco.pe.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPool {
    private final ExecutorService mExecutor;

    public ThreadPool(int threads, final String name) {
        final AtomicInteger n = new AtomicInteger();
        mExecutor = Executors.newFixedThreadPool(Math.max(1, threads), new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name + "-" + n.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        });
    }

    public void schedule(Runnable job) {
        mExecutor.execute(job);
    }

    public void destroy() {
        mExecutor.shutdown();
    }
}
