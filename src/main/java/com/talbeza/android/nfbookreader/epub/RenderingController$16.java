/*
 * Once a renderer finishes, this listener resolves the future with all of its highlight paths by
 * chaining the renderer's result. A shut-down renderer completes the future with null instead of
 * an exception.
 */
package com.talbeza.android.nfbookreader.epub;

import com.talbeza.android.nfbookreader.concurrent.ThreadUtils;
import com.google.common.util.concurrent.SettableFuture;

class RenderingController$16 implements Renderer.RenderingListener {
    final RenderingController controller;
    final SettableFuture future;

    RenderingController$16(RenderingController controller, SettableFuture future) {
        this.controller = controller;
        this.future = future;
    }

    @Override
    public void onRenderingFinished(Renderer renderer) {
        if(renderer.shutDown) {
            future.set(null);
            return;
        }
        ThreadUtils.chain(renderer.getHighlightPaths(), future);
    }
}
