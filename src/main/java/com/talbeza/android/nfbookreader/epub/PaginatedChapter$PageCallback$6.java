package com.talbeza.android.nfbookreader.epub;

import com.talbeza.android.nfbookreader.Index;
import com.talbeza.android.nfbookreader.ResultCallback;
import com.talbeza.android.nfbookreader.TaskBroker;

class PaginatedChapter$PageCallback$6 implements ResultCallback {
    final String href;

    final TaskBroker broker;

    final PaginatedChapter.PageCallback pageCallback;

    PaginatedChapter$PageCallback$6(PaginatedChapter.PageCallback pageCallback, TaskBroker broker, String href) {
        this.pageCallback = pageCallback;
        this.broker = broker;
        this.href = href;
    }

    @Override
    public final void onResult(Object result) {
        String s = (String) result;
        // The index always uses 0 and the href given to this callback. A null string is kept as it
        // is.
        broker.setResult(new Index(0, href, s));
    }
}
