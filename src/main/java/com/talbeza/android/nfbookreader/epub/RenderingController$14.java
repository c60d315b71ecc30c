/*
 * Once a renderer finishes, this listener resolves the future with the annotation found at the
 * given point, chained from the renderer's own future. If the renderer was shut down, the future
 * fails with a RuntimeException instead of yielding null.
 */
package com.talbeza.android.nfbookreader.epub;

import android.graphics.PointF;

import com.talbeza.android.nfbookreader.concurrent.ThreadUtils;
import com.google.common.util.concurrent.SettableFuture;

class RenderingController$14 implements Renderer.RenderingListener {
    final RenderingController controller;
    final SettableFuture future;
    final PointF point;

    RenderingController$14(RenderingController controller, SettableFuture future, PointF point) {
        this.controller = controller;
        this.future = future;
        this.point = point;
    }

    @Override
    public void onRenderingFinished(Renderer renderer) {
        if(renderer.shutDown) {
            future.setException(new RuntimeException());
            return;
        }
        ThreadUtils.chain(renderer.getAnnotationAt(point), future);
    }
}
