package com.talbeza.android.nfbookreader.epub;

import com.talbeza.android.nfbookreader.rendering.CustomViewListener;

class PaginatedChapter$PageCallback$3 implements CustomViewListener {
    final PaginatedChapter.PageCallback pageCallback;

    PaginatedChapter$PageCallback$3(PaginatedChapter.PageCallback pageCallback) {
        this.pageCallback = pageCallback;
    }

    /**
     * Both events are forwarded unchanged to the chapter callback.
     */
    @Override
    public final void onCustomViewHidden() {
        pageCallback.this$0.callback.onCustomViewHidden();
    }

    @Override
    public final void onCustomViewShown(CustomViewListener.CustomViewContainer container) {
        pageCallback.this$0.callback.onCustomViewShown(container);
    }
}
