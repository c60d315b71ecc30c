package com.talbeza.android.nfbookreader.epub;

import com.talbeza.android.nfbookreader.concurrent.SuccessCallback;

class PaginatedChapter$2 extends SuccessCallback {
    final PaginatedChapter chapter;

    PaginatedChapter$2(PaginatedChapter chapter) {
        this.chapter = chapter;
    }

    /**
     * Attaches the chapter callback to the renderer once the state arrives. A null state adds
     * nothing.
     */
    @Override
    public final void acceptSuccessfulResult(Object result) {
        RenderingController.RendererState rendererState = (RenderingController.RendererState) result;
        if (rendererState != null)
            rendererState.renderer.addRenderingListener(chapter.callback);
    }
}
