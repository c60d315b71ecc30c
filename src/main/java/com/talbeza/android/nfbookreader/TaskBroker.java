/*
 * A Guava future that carries its input value alongside a result filled in from outside, and whose
 * completion can trigger an Android Message. Producers call setResult or setException; both return
 * false when the task was already cancelled and throw if it finished any other way, so a second
 * completion is caught. Consumers block with getUninterruptibly or are notified through
 * postMessageAsync.
 */
package com.talbeza.android.nfbookreader;

import android.os.Message;

import com.google.common.util.concurrent.AbstractFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.ExecutionException;

/**
 * 入力データを保持し、結果を外部から設定できるFuture。
 *
 * @param <P> 入力データの型。
 * @param <R> 結果の型。
 */
public final class TaskBroker<P, R> extends AbstractFuture<R> {
    public final P value;

    public TaskBroker(P value) {
        this.value = value;
    }

    /**
     * このタスクが完了した時にメッセージをターゲットに送出する。
     */
    public final void postMessageAsync(final Message message) {
        if (message == null)
            throw new NullPointerException();
        // directExecutor runs the send on whichever thread completes the future, or immediately if
        // the future is already done.
        addListener(new Runnable() {
            @Override
            public void run() {
                message.sendToTarget();
            }
        }, MoreExecutors.directExecutor());
    }

    /**
     * 結果を設定する。
     * @return 設定できた場合 true、タスクがキャンセルされていた場合 false
     * @throws IllegalStateException キャンセル以外で既に完了している
     */
    public final boolean setResult(R result) {
        if (set(result)) {
            return true;
        }
        if (!isCancelled()) {
            throw new IllegalStateException();
        }
        return false;
    }

    @Override
    public final boolean setException(Throwable throwable) {
        if (super.setException(throwable)) {
            return true;
        }
        if (!isCancelled()) {
            throw new IllegalStateException();
        }
        return false;
    }

    /**
     * 処理が完了するまで割込みを無視してブロックし、完了したら結果を返す。
     * @return 結果
     * @throws ExecutionException 計算が例外送出によって完了した場合
     */
    public final R getUninterruptibly() throws ExecutionException {
        boolean interrupted = false;
        try {
            while (true) {
                try {
                    return get();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        } finally {
            // The interrupt is swallowed while waiting and re-asserted once, so the caller still
            // sees it after the result returns.
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
