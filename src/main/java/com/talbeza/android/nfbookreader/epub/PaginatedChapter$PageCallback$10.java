package com.talbeza.android.nfbookreader.epub;

import com.talbeza.android.nfbookreader.TaskBroker;
import com.google.common.util.concurrent.FutureCallback;

class PaginatedChapter$PageCallback$10 implements FutureCallback {
    final TaskBroker broker;

    final PaginatedChapter.PageCallback pageCallback;

    PaginatedChapter$PageCallback$10(PaginatedChapter.PageCallback pageCallback, TaskBroker broker) {
        this.pageCallback = pageCallback;
        this.broker = broker;
    }

    @Override
    public final void onSuccess(Object result) {
        this.broker.setResult((String) result);
    }

    /**
     * A failure completes with null, just as a null string result does, so the two cannot be told
     * apart.
     */
    @Override
    public final void onFailure(Throwable t) {
        this.broker.setResult(null);
    }
}
