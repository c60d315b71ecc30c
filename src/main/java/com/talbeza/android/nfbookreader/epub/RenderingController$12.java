/*
 * Once a renderer finishes, this listener resolves the future with the text at the given point by
 * chaining the renderer's result into it. A shut-down renderer completes the future with null
 * rather than failing it.
 */
package com.talbeza.android.nfbookreader.epub;

import android.graphics.PointF;

import com.talbeza.android.nfbookreader.concurrent.ThreadUtils;
import com.google.common.util.concurrent.SettableFuture;

class RenderingController$12 implements Renderer.RenderingListener {
    final RenderingController controller;
    final SettableFuture future;
    final PointF point;

    RenderingController$12(RenderingController controller, SettableFuture future, PointF point) {
        this.controller = controller;
        this.future = future;
        this.point = point;
    }

    @Override
    public void onRenderingFinished(Renderer renderer) {
        if(renderer.shutDown) {
            future.set(null);
            return;
        }
        ThreadUtils.chain(renderer.getTextAt(point), future);
    }
}
