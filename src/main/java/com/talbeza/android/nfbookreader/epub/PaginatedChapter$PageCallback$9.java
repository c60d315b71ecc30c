package com.talbeza.android.nfbookreader.epub;

import com.talbeza.android.nfbookreader.TaskBroker;
import com.google.common.util.concurrent.FutureCallback;

class PaginatedChapter$PageCallback$9 implements FutureCallback {
    final TaskBroker broker;

    final PaginatedChapter.PageCallback pageCallback;

    PaginatedChapter$PageCallback$9(PaginatedChapter.PageCallback pageCallback, TaskBroker broker) {
        this.pageCallback = pageCallback;
        this.broker = broker;
    }

    @Override
    public final void onSuccess(Object result) {
        broker.setResult(pageCallback.this$0.resultFor(((String) result)));
    }

    /**
     * Success goes through resultFor, while failure completes with null instead.
     */
    @Override
    public final void onFailure(Throwable t) {
        broker.setResult(null);
    }
}
