/*
 * Once a renderer finishes, this listener resolves the future with the highlight path at the given
 * point, chained from the renderer's result. A shut-down renderer completes the future with null,
 * so callers must accept a null path.
 */
package com.talbeza.android.nfbookreader.epub;

import android.graphics.PointF;

import com.talbeza.android.nfbookreader.concurrent.ThreadUtils;
import com.google.common.util.concurrent.SettableFuture;

class RenderingController$15 implements Renderer.RenderingListener {
    final RenderingController controller;
    final SettableFuture future;
    final PointF point;

    RenderingController$15(RenderingController controller, SettableFuture future, PointF point) {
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
        ThreadUtils.chain(renderer.getHighlightPathAt(point), future);
    }
}
