package com.talbeza.android.nfbookreader.epub;

import com.talbeza.android.nfbookreader.ResultCallback;
import com.talbeza.android.nfbookreader.TaskBroker;

class PaginatedChapter$PageCallback$11 implements ResultCallback {
    final TaskBroker broker;

    final PaginatedChapter.PageCallback pageCallback;

    PaginatedChapter$PageCallback$11(PaginatedChapter.PageCallback pageCallback, TaskBroker broker) {
        this.pageCallback = pageCallback;
        this.broker = broker;
    }

    /**
     * Passes the string on unchanged, so a null result reaches the broker as null.
     */
    @Override
    public final void onResult(Object result) {
        broker.setResult((String) result);
    }
}
