/*
 * Runs the drawable loader's tasks on a fixed pool of threads that all share one daemon setting.
 */
package jp.quatenex.toybox.drawablefactory;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Executor of the drawable loader: a fixed number of named threads, e.g. "drawable-factory-1".
 */
public class DrawableExecutor extends ThreadPoolExecutor {

    public DrawableExecutor(final String name, int threadCount, final boolean daemon) {
        // Core and maximum sizes are both threadCount and the queue is unbounded, so the pool
        // keeps threadCount threads and further tasks wait in the queue.
        super(threadCount, threadCount, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
                new ThreadFactory() {
                    private final AtomicInteger count = new AtomicInteger();

                    @Override
                    public Thread newThread(Runnable r) {
                        // The counter belongs to this factory and starts at 1, so the threads are
                        // named name-1, name-2 and so on.
                        Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
                        thread.setDaemon(daemon);
                        return thread;
                    }
                });
    }
}
