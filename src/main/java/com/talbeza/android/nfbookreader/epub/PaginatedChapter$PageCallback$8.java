package com.talbeza.android.nfbookreader.epub;

import com.talbeza.android.nfbookreader.TaskBroker;
import com.talbeza.android.nfbookreader.concurrent.SuccessCallback;

class PaginatedChapter$PageCallback$8 extends SuccessCallback {
    final TaskBroker broker;

    final PaginatedChapter.PageCallback pageCallback;

    PaginatedChapter$PageCallback$8(PaginatedChapter.PageCallback pageCallback, TaskBroker broker) {
        this.pageCallback = pageCallback;
        this.broker = broker;
    }

    /**
     * Only a successful result goes through resultFor, and its value completes the broker.
     */
    @Override
    public final void acceptSuccessfulResult(Object result) {
        broker.setResult(pageCallback.this$0.resultFor(((String) result)));
    }
}
