/*
 * Handler bound to the creating thread's Looper that passes each message's obj to the callback as
 * a T, so results posted from any thread arrive on that thread.
 */
package com.talbeza.android.nfbookreader;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * @see ResultCallback
 */
public class ResultHandler<T> extends Handler {
    private final ResultCallback<? super T> callback;

    private ResultHandler(ResultCallback<? super T> callback, Looper looper) {
        super(looper);
        if (callback == null) throw new NullPointerException();
        this.callback = callback;
    }

    public ResultHandler(ResultCallback<? super T> callback) {
        this(callback, Looper.myLooper());
    }

    @SuppressWarnings("unchecked")
    @Override
    public void handleMessage(Message msg) {
        // The cast is unchecked, so senders must put a T, or null, in msg.obj.
        this.callback.onResult((T) msg.obj);
    }
}
