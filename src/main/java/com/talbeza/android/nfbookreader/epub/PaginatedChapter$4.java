package com.talbeza.android.nfbookreader.epub;

import com.talbeza.android.nfbookreader.concurrent.SuccessCallback;

class PaginatedChapter$4 extends SuccessCallback {
    final PaginatedChapter chapter;

    PaginatedChapter$4(PaginatedChapter chapter) {
        this.chapter = chapter;
    }

    /**
     * Releases the renderer state once it arrives. A null result is ignored.
     */
    @Override
    public final void acceptSuccessfulResult(Object result) {
        RenderingController.RendererState rendererState = (RenderingController.RendererState) result;
        if (rendererState != null) {
            rendererState.release();
        }
    }
}
