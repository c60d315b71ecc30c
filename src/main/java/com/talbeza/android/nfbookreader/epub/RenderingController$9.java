/*
 * Once a renderer finishes, this listener resolves the future with the bookmark for the given
 * rectangle, chained from the renderer's own future. If the renderer was shut down, the future
 * fails with a RuntimeException.
 */
package com.talbeza.android.nfbookreader.epub;

import android.graphics.Rect;

import com.talbeza.android.nfbookreader.concurrent.ThreadUtils;
import com.google.common.util.concurrent.SettableFuture;

class RenderingController$9 implements Renderer.RenderingListener {
    final RenderingController controller;
    final SettableFuture future;
    final Rect rect;

    RenderingController$9(RenderingController controller, SettableFuture future, Rect rect) {
        this.controller = controller;
        this.future = future;
        this.rect = rect;
    }

    @Override
    public void onRenderingFinished(Renderer renderer) {
        if(renderer.shutDown) {
            future.setException(new RuntimeException());
            return;
        }
        ThreadUtils.chain(renderer.getBookmark(rect), future);
    }
}
