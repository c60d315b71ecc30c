package com.talbeza.android.nfbookreader.epub;

import android.graphics.Point;

import com.google.common.util.concurrent.FutureCallback;

class PaginatedChapter$FragmentResolver$1 implements FutureCallback {
    final PaginatedChapter.FragmentResolver resolver;

    PaginatedChapter$FragmentResolver$1(PaginatedChapter.FragmentResolver resolver) {
        this.resolver = resolver;
    }

    /**
     * Every path completes the broker: with the resolved point, or with the default result on null
     * or failure.
     */
    @Override
    public final void onSuccess(Object result) {
        Point point;
        point = (Point) result;
        if (point == null) {
            resolver.broker.setResult(resolver.this$0.defaultResult());
            return;
        }
        resolver.resolvePosition(point.x, point.y);
    }

    @Override
    public final void onFailure(Throwable t) {
        resolver.broker.setResult(resolver.this$0.defaultResult());
    }
}
