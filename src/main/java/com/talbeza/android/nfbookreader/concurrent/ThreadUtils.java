/*
 * Helpers that run work on a chosen Looper's thread and wait for it, and that copy one future's
 * outcome into another. runAndWait and callOnLooper wrap the work in a ListenableFutureTask, hand
 * it to runOnLooper, then block on get. When the target is the caller's own looper the task runs
 * inline, since blocking on a posted task there would deadlock. chain, combine and chainToBroker
 * register direct-executor callbacks that forward success, failure and cancellation from a source
 * future to a target.
 */
package com.talbeza.android.nfbookreader.concurrent;

import android.os.Handler;
import android.os.Looper;

import com.talbeza.android.nfbookreader.TaskBroker;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;

/**
 * スレッド関係のユーリティ系統を集約。
 */
public class ThreadUtils {

    /**
     * 指定Looperで渡したコードを実行し、待機する
     */
    public static void runAndWait(Runnable r, Looper looper) {
        try {
            // Wraps the Runnable with a null result, so failures inside it come back through get
            // as ExecutionException.
            ListenableFutureTask<Object> task = ListenableFutureTask.create(r, null);
            runOnLooper(task, looper);
            task.get();
        } catch (InterruptedException  e) {
            // Restores the interrupt flag before converting to an unchecked exception, so callers
            // further up can still notice it.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            throw new UncheckedExecutionException(e.getCause());
        }
    }

    /**
     * 指定Looperで渡したコードを実行し、完了した結果を得る。
     * @throws ExecutionException contains the exception from the callee.
     */
    private static <T> T callOnLooperChecked(Callable<T> callee, Looper looper)
            throws ExecutionException {
        try {
            ListenableFutureTask<T> task = ListenableFutureTask.create(callee);
            runOnLooper(task, looper);
            return task.get();
        } catch (InterruptedException  e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 指定Looperで渡したコードを実行し、完了した結果を得る。例外処理する版。
     * @return contains the result from the callee.
     */
    public static <T> T callOnLooper(Callable<T> callee, Looper looper) {
        try {
            return callOnLooperChecked(callee, looper);
        } catch (ExecutionException e) {
            throw new UncheckedExecutionException(e.getCause());
        }
    }

    /**
     * 指定Looperで渡したタスクを実行する。現在のスレッドのLooperであれば直接実行する。
     * @throws RejectedExecutionException Handlerがタスクを受け付けなかった場合
     */
    private static <T> void runOnLooper(FutureTask<T> future, Looper looper) {
        // Running inline when already on the target looper avoids posting the task and then
        // blocking the only thread that could run it.
        if(looper == Looper.myLooper()) {
            future.run();
        } else {
            Handler handler = new Handler(looper);
            // post fails when the looper is quitting; without this check the task would never run
            // and the caller's get would wait forever.
            if (!handler.post(future)) {
                throw new RejectedExecutionException();
            }
        }
    }

    /**
     * 渡したFutureの完了結果を転写する非同期set*系。
     * @param connector provides the result
     * @param connectee deals with the result
     */
    public static <V> void chain(
            final ListenableFuture<? extends V> connector,
            final SettableFuture<V> connectee) {
        chain(connector, connectee, false);
    }

    /**
     * @param connectee 転写先
     * @param connector 転写元
     * @param lastLink リンクは末端か否か（それによりキャンセルが逆伝搬するなどの処理をするか否か）
     */
    private static <V> void chain(final ListenableFuture<? extends V> connector,
                                  final SettableFuture<V> connectee,
                                  boolean lastLink) {
        Preconditions.checkNotNull(connectee);
        Futures.addCallback(connector, new FutureCallback<V>() {
            @Override
            public final void onSuccess(V result) {
                // set returns false once the target is done, so in combine only the first
                // component to finish supplies the result.
                connectee.set(result);
            }

            @Override
            public final void onFailure(Throwable t) {
                // Cancellation of the source is copied as cancellation rather than as an
                // exception, so the target reports isCancelled.
                if (connector.isCancelled()) {
                    connectee.cancel(false);
                } else {
                    connectee.setException(t);
                }
            }
        }, MoreExecutors.directExecutor());
        // Only combine passes true, so a cancelled composite cancels its components, while plain
        // chain leaves the source alone.
        if (lastLink)
            linkCancel(connectee, connector);
    }

    /**
     * srcがキャンセルされたら、destもキャンセルする。
     */
    private static <V> void linkCancel(final ListenableFuture<V> src,
                                       final Future<? extends V> dest) {
        src.addListener(new Runnable() {
            public final void run() {
                // The listener fires on any completion, so it checks for cancellation before
                // propagating it.
                if (src.isCancelled())
                    dest.cancel(false);
            }
        }, MoreExecutors.directExecutor());
    }

    /**
     * 複数のFutureを単一のFutureにまとめる。最初に完了したFutureの結果が転写され、
     * まとめたFutureがキャンセルされると各Futureもキャンセルされる。
     * @return composite
     */
    public static <V> ListenableFuture<V> combine(
            ListenableFuture<? extends V>... components) {
        SettableFuture<V> composite = SettableFuture.create();
        // Worked case with components A and B: if A succeeds first, composite takes A's value and
        // B's later result is ignored; if A is cancelled first, composite is cancelled, and
        // linkCancel then cancels B too.
        for (int i = 0; i < components.length; ++i)
            chain(components[i], composite, true);
        return composite;
    }

    /**
     * 渡したFutureの完了結果を転写する非同期set*系。
     * @param connector provides the result
     * @param connectee deals with the result
     */
    public static <P, V> void chainToBroker(final ListenableFuture<? extends V> connector,
                                            final TaskBroker<P, V> connectee) {
        Preconditions.checkNotNull(connectee);
        Futures.addCallback(connector, new FutureCallback<V>() {
            @Override
            public final void onSuccess(V result) {
                // setResult returns false if the broker was cancelled and throws
                // IllegalStateException if the broker already finished another way, so the broker
                // must have no other producer.
                connectee.setResult(result);
            }

            @Override
            public final void onFailure(Throwable t) {
                if (connector.isCancelled()) {
                    connectee.cancel(false);
                } else {
                    connectee.setException(t);
                }
            }
        }, MoreExecutors.directExecutor());
    }
}
