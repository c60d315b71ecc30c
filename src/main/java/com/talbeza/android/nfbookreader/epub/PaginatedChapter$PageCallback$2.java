package com.talbeza.android.nfbookreader.epub;

import com.talbeza.android.nfbookreader.rendering.ContentChangedListener;

class PaginatedChapter$PageCallback$2 implements ContentChangedListener {
    final PaginatedChapter.PageCallback pageCallback;

    PaginatedChapter$PageCallback$2(PaginatedChapter.PageCallback pageCallback) {
        this.pageCallback = pageCallback;
    }

    /**
     * Forwards content changes to the chapter callback, passing the chapter rather than the page.
     */
    @Override
    public final void onContentChanged() {
        pageCallback.this$0.callback.onContentChanged(pageCallback.this$0);
    }
}
