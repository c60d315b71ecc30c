package com.talbeza.android.nfbookreader.epub;

import android.graphics.Rect;

import com.google.common.util.concurrent.FutureCallback;

class PaginatedChapter$FragmentResolver$2 implements FutureCallback {
    final PaginatedChapter.FragmentResolver resolver;

    PaginatedChapter$FragmentResolver$2(PaginatedChapter.FragmentResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    public final void onSuccess(Object result) {
        Rect rect;
        rect = (Rect) result;
        if (rect == null) {
            resolver.broker.setResult(resolver.this$0.defaultResult());
            return;
        }
        // Example: a center uses integer halves, so left 10 and right 21 give 15.
        resolver.resolvePosition(rect.centerX(), rect.centerY());
    }

    @Override
    public final void onFailure(Throwable t) {
        resolver.broker.setResult(resolver.this$0.defaultResult());
    }
}
