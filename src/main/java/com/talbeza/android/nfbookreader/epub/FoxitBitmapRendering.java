/*
 * Wraps one asynchronous bitmap render on FoxitThread with reference counting. Each acquire hands
 * out its own future chained to the shared result, and once every handed-out future has completed,
 * the render task is flagged as cancelled. Listeners and callbacks run on the looper that is
 * current at the time of the call. dispose cancels the task and releases the bitmap once it
 * arrives.
 */
package com.talbeza.android.nfbookreader.epub;

import android.graphics.Rect;

import com.talbeza.android.foxit.DIBitmap;
import com.talbeza.android.foxit.FoxitException;
import com.talbeza.android.nfbookreader.FoxitThread;
import com.talbeza.android.nfbookreader.Log;
import com.talbeza.android.nfbookreader.concurrent.LooperExecutor;
import com.talbeza.android.nfbookreader.concurrent.SuccessCallback;
import com.talbeza.android.nfbookreader.concurrent.ThreadUtils;
import com.google.common.util.concurrent.AbstractFuture;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.WeakHashMap;

final class FoxitBitmapRendering {

    public final Rect bounds;
    public final float scale;
    final ListenableFuture<DIBitmap> bitmapFuture;

    private final FoxitProxy.BitmapRenderingTask renderingTask;
    private final WeakHashMap<ListenableFuture<DIBitmap>, Void> pendingFutures = new WeakHashMap<>();
    boolean disposed = false;

    public FoxitBitmapRendering(FoxitProxy.BitmapRenderingTask renderingTask) {
        bounds = renderingTask.bounds;
        scale = renderingTask.scale;
        this.renderingTask = renderingTask;
        // A failed render is logged and replaced by a future that is never completed, so
        // bitmapFuture and every future chained to it stay pending instead of failing.
        this.bitmapFuture = Futures.catchingAsync(FoxitThread.submit(renderingTask), Throwable.class,
          new AsyncFunction<Throwable, DIBitmap>() {
              @Override
              public ListenableFuture<DIBitmap> apply(Throwable t) {
                  Log.debug();
                  return new AbstractFuture<DIBitmap>() {};
              }
          }, LooperExecutor.current());
    }

    public ListenableFuture<?> acquire() {
        final SettableFuture<DIBitmap> future = SettableFuture.create();
        ThreadUtils.chain(bitmapFuture, future);
        pendingFutures.put(future, null);
        // The listener runs when the future completes or is cancelled. It sets the cancelled flag
        // once no pending future remains, so the render stops when nobody is waiting for it.
        future.addListener(new Runnable() {
            @Override
            public void run() {
                pendingFutures.remove(future);
                if (pendingFutures.isEmpty()) {
                    // 最後の使用者がいなくなったので描画を中止する。
                    renderingTask.cancelled = true;
                }
            }
        }, LooperExecutor.current());
        return future;
    }

    public void dispose() {
        // Only the first call cancels the task and schedules the release; later calls return at
        // once.
        if (disposed) { return; }
        disposed = true;
        renderingTask.cancelled = true;
        Futures.addCallback(bitmapFuture, new SuccessCallback<DIBitmap>() {
            @Override
            public void onSuccess(DIBitmap bitmap) {
                // Only a non-null bitmap from a successful render is released, and a
                // FoxitException from release is logged, not thrown.
                if (bitmap != null) {
                    try {
                        bitmap.release();
                    } catch (FoxitException e) {
                        Log.debug();
                    }
                }
            }
        }, LooperExecutor.current());
    }

}
