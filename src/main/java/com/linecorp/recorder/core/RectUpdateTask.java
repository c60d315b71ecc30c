/*
 * Runnable that applies a content rectangle to a VideoTrackMediaFilter and then recomputes its
 * transform; null clears the crop, otherwise the values are copied into the filter's own RectF.
 */
package com.linecorp.recorder.core;

import android.graphics.RectF;

/* internal */ class RectUpdateTask implements Runnable {

    final RectF rect;
    final VideoTrackMediaFilter filter;

    RectUpdateTask(VideoTrackMediaFilter filter, RectF rect) {
        this.filter = filter;
        this.rect = rect;
    }

    @Override
    public void run() {
        if (rect == null) {
            filter.contentRect = null;
        } else {
            if (filter.contentRect == null) {
                filter.contentRect = new RectF();
            }

            filter.contentRect.set(rect);
        }

        filter.updateTransform();
    }
}
