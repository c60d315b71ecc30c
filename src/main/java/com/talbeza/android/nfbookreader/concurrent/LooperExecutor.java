/*
 * Executor that posts each command to a Handler bound to one Looper, so commands run in order on
 * that looper's thread.
 */
package com.talbeza.android.nfbookreader.concurrent;

import android.os.Handler;
import android.os.Looper;

import com.google.common.base.Preconditions;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * Looperのスレッドでタスクを実行する{@link Executor}。
 */
public class LooperExecutor implements Executor {
    /**
     * Gives each thread its own executor, created on that thread's first current() call and bound
     * to that thread's Looper.
     */
    private static final ThreadLocal<LooperExecutor> instances = new ThreadLocal<LooperExecutor>() {
        @Override
        protected final LooperExecutor initialValue() {
            return new LooperExecutor();
        }
    };
    public static LooperExecutor current() {
        return instances.get();
    }

    private final Handler handler;
    public LooperExecutor(Looper looper) {
        this.handler = new Handler(looper);
    }
    public LooperExecutor() {
        this(Looper.myLooper());
    }

    @Override
    public void execute(Runnable command) {
        Preconditions.checkNotNull(command);
        // post returns false when the looper is quitting, and that case is reported as a
        // rejection.
        if (!handler.post(command)) {
            throw new RejectedExecutionException("Handler didn't accept Runnable");
        }
    }
}
