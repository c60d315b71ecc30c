/*
 * Once a renderer finishes, this listener resolves the future with the rectangle of the named
 * anchor by chaining the renderer's result into it. A renderer that was shut down makes the future
 * fail with a RuntimeException.
 */
package com.talbeza.android.nfbookreader.epub;

import com.talbeza.android.nfbookreader.concurrent.ThreadUtils;
import com.google.common.util.concurrent.SettableFuture;

class RenderingController$11 implements Renderer.RenderingListener {
    final RenderingController controller;
    final SettableFuture future;
    final String anchor;

    RenderingController$11(RenderingController controller, SettableFuture future, String anchor) {
        this.controller = controller;
        this.future = future;
        this.anchor = anchor;
    }

    @Override
    public void onRenderingFinished(Renderer renderer) {
        if(renderer.shutDown) {
            future.setException(new RuntimeException());
            return;
        }
        ThreadUtils.chain(renderer.getAnchorRect(anchor), future);
    }
}
