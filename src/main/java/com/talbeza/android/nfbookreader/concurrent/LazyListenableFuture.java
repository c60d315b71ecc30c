/*
 * Wraps a ListenableFuture so that a given initializer runs before every get and every listener
 * registration, then delegates to the wrapped future. The initializer runs again on each such
 * call, so it must tolerate repeated runs, for example by doing its work only the first time.
 * Other methods such as isDone and cancel pass straight through without running it.
 */
package com.talbeza.android.nfbookreader.concurrent;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ForwardingListenableFuture;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * get およびリスナ登録の前に初期化処理を実行するデコレータ。
 */
public class LazyListenableFuture<V> extends ForwardingListenableFuture.SimpleForwardingListenableFuture<V> {
    private final Runnable initializer;

    public LazyListenableFuture(Runnable initializer, ListenableFuture<V> inner) {
        super(inner);
        this.initializer = Preconditions.checkNotNull(initializer);
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        initializer.run();
        return super.get();
    }

    @Override
    public V get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        initializer.run();
        return super.get(timeout, unit);
    }

    /* === Implementation of ListenableFuture === */

    @Override
    public final void addListener(Runnable listener, Executor exec) {
        initializer.run();
        super.addListener(listener, exec);
    }
}
