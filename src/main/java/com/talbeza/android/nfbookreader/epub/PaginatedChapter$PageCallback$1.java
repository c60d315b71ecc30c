package com.talbeza.android.nfbookreader.epub;

import java.util.concurrent.Callable;

class PaginatedChapter$PageCallback$1 implements Callable {
    final PaginatedChapter.PageCallback pageCallback;

    PaginatedChapter$PageCallback$1(PaginatedChapter.PageCallback pageCallback) {
        this.pageCallback = pageCallback;
    }

    /**
     * Runs access$11900 on the outer chapter and returns its value as the result.
     */
    @Override
    public Object call() throws Exception {
        return PaginatedChapter.access$11900(pageCallback.this$0);
    }
}
