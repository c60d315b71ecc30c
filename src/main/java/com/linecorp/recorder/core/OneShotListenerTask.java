/*
 * Installs a one-shot listener on a VideoTrackRenderer when run; onDrawFrame calls it after the
 * next completed frame and then clears the field.
 */
package com.linecorp.recorder.core;

public class OneShotListenerTask implements Runnable {
    final VideoTrackRenderer renderer;
    final VideoTrackRenderer.OnOneShotVirtualSurfaceUpdateListener listener;

    public OneShotListenerTask(VideoTrackRenderer renderer, VideoTrackRenderer.OnOneShotVirtualSurfaceUpdateListener listener) {
        this.renderer = renderer;
        this.listener = listener;
    }

    @Override
    public void run() {
        renderer.oneShotUpdateListener = listener;
    }
}
