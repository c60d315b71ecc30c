/*
 * Once a renderer finishes, this listener hands the callback the text inside the given rectangle,
 * or null if the renderer was shut down. The value goes straight to the callback rather than
 * through a future.
 */
package com.talbeza.android.nfbookreader.epub;

import android.graphics.Rect;

import com.talbeza.android.nfbookreader.ResultCallback;

class RenderingController$17 implements Renderer.RenderingListener {
    final RenderingController controller;
    final ResultCallback callback;
    final Rect rect;

    RenderingController$17(RenderingController controller, ResultCallback callback, Rect rect) {
        this.controller = controller;
        this.callback = callback;
        this.rect = rect;
    }

    @Override
    public void onRenderingFinished(Renderer renderer) {
        callback.onResult(renderer.shutDown ? null : renderer.getTextInRect(rect));
    }
}
