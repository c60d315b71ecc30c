/*
 * Runs work on its own looper thread and hands results back to the creating thread. sendWork
 * queues each code and object pair for onWork, which handles them one at a time in arrival order
 * on the worker thread. postResult queues an object for onResult on the creating thread's looper,
 * or on the main looper if that thread has none. shutdown queues a quit message and drops the
 * handler, after which sends are ignored.
 */
package com.linecorp.recorder.util;

import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class AsyncWorker<T> {

    private final OutgoingEventHandler outgoingHandler;
    private WorkEventHandler workHandler;

    public AsyncWorker(String name) {
        if (name == null) name = "AsyncWorker";

        Looper myLooper = Looper.myLooper();
        if (myLooper == null) myLooper = Looper.getMainLooper();
        this.outgoingHandler = new OutgoingEventHandler<>(this, myLooper);

        final ConditionVariable cond = new ConditionVariable();
        Thread workThread = new Thread(name) {
            @Override
            public void run() {
                Looper.prepare();
                workHandler = new WorkEventHandler<>(AsyncWorker.this, Looper.myLooper());
                cond.open();
                Looper.loop();
            }
        };
        workThread.start();

        // Blocks until the worker thread has set workHandler, so a sendWork right after
        // construction is not dropped.
        cond.block();
    }

    /**
     * Code Integer.MIN_VALUE is taken as the quit signal, so it must not be used for work.
     */
    public final synchronized void sendWork(int code, T obj) {
        if (workHandler == null) return;

        Message msg = workHandler.obtainMessage(code, obj);
        workHandler.sendMessage(msg);
    }

    protected abstract void onWork(int code, T obj);

    public final synchronized void shutdown() {
        if (workHandler == null) return;

        // The quit message joins the queue behind earlier work, which still runs before the loop
        // ends.
        workHandler.sendEmptyMessage(Integer.MIN_VALUE);
        workHandler = null;
    }

    public final void postResult(T obj) {
        // Results always carry code 0.
        Message msg = outgoingHandler.obtainMessage(0, obj);
        outgoingHandler.sendMessage(msg);
    }

    protected abstract void onResult(int code, T obj);

    static class WorkEventHandler<T> extends Handler {
        private final int quitWhat = Integer.MIN_VALUE;
        private final AsyncWorker worker;

        public WorkEventHandler(AsyncWorker worker, Looper looper) {
            super(looper);
            this.worker = worker;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            if (msg.what != quitWhat) {
                worker.onWork(msg.what, (T) msg.obj);
            } else {
                getLooper().quit();
            }
        }
    }

    static class OutgoingEventHandler<T> extends Handler {
        private final AsyncWorker worker;

        protected OutgoingEventHandler(AsyncWorker worker, Looper looper) {
            super(looper);
            this.worker = worker;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            worker.onResult(msg.what, (T) msg.obj);
        }
    }
}
