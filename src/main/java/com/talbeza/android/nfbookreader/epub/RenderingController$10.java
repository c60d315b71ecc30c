/*
 * Once a renderer finishes, this listener resolves the future with the page offset at (x, y) by
 * chaining the renderer's own future into it. If the renderer was shut down, the future fails with
 * a plain RuntimeException.
 */
package com.talbeza.android.nfbookreader.epub;

import com.talbeza.android.nfbookreader.concurrent.ThreadUtils;
import com.google.common.util.concurrent.SettableFuture;

class RenderingController$10 implements Renderer.RenderingListener {
    final RenderingController controller;
    final SettableFuture future;
    final int x;
    final int y;

    RenderingController$10(RenderingController controller, SettableFuture future, int x, int y) {
        this.controller = controller;
        this.future = future;
        this.x = x;
        this.y = y;
    }

    @Override
    public void onRenderingFinished(Renderer renderer) {
        if(renderer.shutDown) {
            future.setException(new RuntimeException());
            return;
        }
        ThreadUtils.chain(renderer.getPageOffset(x, y), future);
    }
}
