package com.talbeza.android.nfbookreader.epub;

import android.graphics.Rect;

import com.talbeza.android.nfbookreader.ResultCallback;
import com.talbeza.android.nfbookreader.TaskBroker;

class PaginatedChapter$PageCallback$4 implements ResultCallback {
    final TaskBroker broker;

    final PaginatedChapter.PageCallback pageCallback;

    PaginatedChapter$PageCallback$4(PaginatedChapter.PageCallback pageCallback, TaskBroker broker) {
        this.pageCallback = pageCallback;
        this.broker = broker;
    }

    @Override
    public final void onResult(Object result) {
        Renderer.RenderingSummary renderingSummary;
        renderingSummary = (Renderer.RenderingSummary) result;
        // A null summary completes with FALSE and leaves the page rects untouched.
        if (renderingSummary == null) {
            broker.setResult(Boolean.FALSE);
            return;
        }
        PaginatedChapter chapter = pageCallback.this$0;
        // Only the first summary sets the page rects. Later summaries report TRUE but change
        // nothing. There must be one rect per page.
        if (chapter.renderingSummary == null) {
            chapter.renderingSummary = renderingSummary;
            Rect[] pageRects = chapter.layout.computePageRects(renderingSummary);
            assert pageRects.length == chapter.pages.size();
            for (int i = 0; i < pageRects.length; i++)
                chapter.pages.get(i).setPageRect(pageRects[i]);
        }
        broker.setResult(Boolean.TRUE);
    }
}
