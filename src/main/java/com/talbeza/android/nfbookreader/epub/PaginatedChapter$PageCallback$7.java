package com.talbeza.android.nfbookreader.epub;

import com.talbeza.android.nfbookreader.Index;
import com.talbeza.android.nfbookreader.TaskBroker;
import com.talbeza.android.nflifebrowser.webkit.WebView;
import com.google.common.util.concurrent.FutureCallback;

class PaginatedChapter$PageCallback$7 implements FutureCallback {
    final String href;

    final TaskBroker broker;

    final PaginatedChapter.PageCallback pageCallback;

    PaginatedChapter$PageCallback$7(PaginatedChapter.PageCallback pageCallback, TaskBroker broker, String href) {
        this.pageCallback = pageCallback;
        this.broker = broker;
        this.href = href;
    }

    @Override
    public final void onSuccess(Object result) {
        WebView.BookmarkData bookmarkData;
        bookmarkData = (WebView.BookmarkData) result;
        // Builds an href such as a.xhtml#-acs-position-12-3 for node 12 at offset 3. Null data
        // gives an index with a null href and a null caption.
        broker.setResult((bookmarkData != null) ? new Index(0, (new StringBuilder()).append(href).append("#").append("-acs-position-").append(bookmarkData.nodeIndex).append("-").append(bookmarkData.offset).toString(),
                bookmarkData.caption) : new Index(0, null, null));
    }

    @Override
    public final void onFailure(Throwable t) {
        broker.setResult(new Index(0, null, null));
    }
}
