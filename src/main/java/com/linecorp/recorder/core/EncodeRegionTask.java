/*
 * Applies an encode scale type and region to a VideoTrackRenderer when run. It stores both on the
 * renderer, copying a non-null Rect into a RectF, and pushes them into the encode swapper if one
 * exists; otherwise startEncode reads the stored values when it builds the swapper.
 */
package com.linecorp.recorder.core;

import android.graphics.Rect;
import android.graphics.RectF;

import com.linecorp.opengl.transform.ScaleType;

public class EncodeRegionTask implements Runnable {
    final VideoTrackRenderer renderer;
    final ScaleType type;
    final Rect rect;

    public EncodeRegionTask(VideoTrackRenderer renderer, ScaleType type, Rect rect) {
        this.renderer = renderer;
        this.type = type;
        this.rect = rect;
    }

    @Override
    public void run() {
        renderer.encodeScaleType = type;
        if (rect == null) {
            renderer.encodeRect = null;
        } else {
            renderer.encodeRect = new RectF(rect);
        }
        if (renderer.encodeSwapper != null) {
            renderer.encodeSwapper.setRegion(renderer.encodeRect, renderer.encodeScaleType);
        }
    }
}
