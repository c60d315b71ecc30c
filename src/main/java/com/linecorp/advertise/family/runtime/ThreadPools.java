package com.linecorp.advertise.family.runtime;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rx.Scheduler;
import rx.schedulers.Schedulers;

/**
 * The threads of the ad SDK: a pool for background work and one thread each for the event store,
 * the ad store, batch work and the ad id / response hand-off. The two executors below are
 * created by their users when first needed.
 */
public class ThreadPools {
    /** Runs batch loads, one at a time. */
    public ExecutorService executorService;
    /** Runs network requests, one at a time. */
    public ExecutorService requestExecutor;

    private final ExecutorService background = Executors.newCachedThreadPool();
    private final ExecutorService eventThread = Executors.newSingleThreadExecutor();
    private final ExecutorService trackingThread = Executors.newSingleThreadExecutor();
    private final ExecutorService workerThread = Executors.newSingleThreadExecutor();
    private final ExecutorService adIdThread = Executors.newSingleThreadExecutor();

    public final void runInBackground(Runnable task) {
        background.execute(task);
    }

    /** Writes to the stores run here, in order. */
    public final void runOnEventThread(Runnable task) {
        eventThread.execute(task);
    }

    /** Reads of the ad store run here, in order. */
    public final void runOnTrackingThread(Runnable task) {
        trackingThread.execute(task);
    }

    public final void runOnWorkerThread(Runnable task) {
        workerThread.execute(task);
    }

    public final void runOnAdIdThread(Runnable task) {
        adIdThread.execute(task);
    }

    private static Scheduler mainThread;

    /** An RxJava scheduler on the main looper. */
    public static synchronized Scheduler mainThread() {
        if (mainThread == null) {
            final Handler handler = new Handler(Looper.getMainLooper());
            mainThread = Schedulers.from(new Executor() {
                @Override
                public void execute(Runnable command) {
                    handler.post(command);
                }
            });
        }
        return mainThread;
    }
}
