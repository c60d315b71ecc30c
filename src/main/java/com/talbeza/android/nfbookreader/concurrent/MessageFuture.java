/*
 * Future completed by sending a Message to its public handler, with the message's obj becoming the
 * result. The Handler is bound to the Looper of the thread that constructs the future, so
 * onMessage runs on that thread. The get overloads surface no checked InterruptedException or
 * ExecutionException: interruption becomes AssertionError, and failure becomes
 * UncheckedExecutionException carrying the original cause.
 */
package com.talbeza.android.nfbookreader.concurrent;

import android.os.Handler;
import android.os.Message;

import com.google.common.util.concurrent.AbstractFuture;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class MessageFuture<T> extends AbstractFuture <T> {
    public final Handler handler;

    public MessageFuture() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                MessageFuture.this.onMessage(message);
            }
        };
    }

    /* === Implementation of Future === */

    @Override
    public T get() {
        try {
            return super.get();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        } catch (ExecutionException e) {
            throw new UncheckedExecutionException(e.getCause());
        }
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws TimeoutException {
        try {
            return super.get(timeout, unit);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        } catch (ExecutionException e) {
            throw new UncheckedExecutionException(e.getCause());
        }
    }

    /**
     * Handles a {@link Message} received by {@link #handler} and sets its obj as the result.
     */
    protected void onMessage(Message msg) {
        // The cast is unchecked, so an obj of the wrong type surfaces later as a
        // ClassCastException where the result is used; set is ignored once the future is done, so
        // only the first message counts.
        @SuppressWarnings("unchecked")
        T result = (T) msg.obj;
        set(result);
    }
}
