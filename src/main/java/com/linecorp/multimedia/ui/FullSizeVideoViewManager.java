/*
 * Video view manager that forwards start, pause, stop and release requests straight to the given
 * LineVideoView and relays player lifecycle callbacks to an optional listener. It also holds the
 * optional player pool that the closing-animation listener uses to keep a detached player as a
 * spare, plus a main-thread Handler and a runnable that release that spare.
 */
package com.linecorp.multimedia.ui;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.linecorp.multimedia.util.StatefulMediaPlayerPool;

public class FullSizeVideoViewManager<T> implements VideoViewManager<T> {
    public LineVideoView videoView;
    public View view;
    public boolean started;
    public boolean paused;
    public Object tag;
    public VideoViewManagerListener<T> listener;

    /**
     * Bound to the main looper, so work posted here, such as releaseRunnable, runs on the UI
     * thread whichever thread posts it.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    public final ReleaseKeptPlayerRunnable releaseRunnable
        = new ReleaseKeptPlayerRunnable();

    public StatefulMediaPlayerPool playerPool;

    public FullSizeVideoViewManager() {
        this(null);
    }

    /**
     * The pool may be null, and the default constructor passes null.
     */
    public FullSizeVideoViewManager(StatefulMediaPlayerPool playerPool) {
        this.playerPool = playerPool;
    }

    @Override
    public final void requestStart(LineVideoView v) {
        v.startPlayer();
    }

    @Override
    public final void requestPause(LineVideoView v) {
        v.pausePlayer();
    }

    @Override
    public final void requestStop(LineVideoView v) {
        v.stopPlayer();
    }

    @Override
    public final void requestRelease(LineVideoView v) {
        v.releasePlayer();
    }

    /**
     * Each lifecycle callback does nothing when no listener is set.
     */
    @Override
    public final void onPrepared() {
        if (this.listener != null) {
            this.listener.onPrepared();
        }
    }

    @Override
    public final void onStart() {
        if (this.listener != null) {
            listener.onStart();
        }
    }

    @Override
    public final void onPause() {
        if (this.listener != null) {
            this.listener.onPause();
        }
    }

    @Override
    public final void onCompletion(LineVideoView v) {
        if (this.listener != null) {
            listener.onCompletion(v);
        }
    }

    @Override
    public final void onError(Exception e) {
        if (this.listener != null) {
            this.listener.onError(e);
        }
    }

    public class ReleaseKeptPlayerRunnable implements Runnable {
        private ReleaseKeptPlayerRunnable() {
        }

        /**
         * Releases whatever spare the pool holds; playerPool must be non-null by the time this
         * runs.
         */
        @Override public void run() {
            playerPool.releaseSpare();
        }
    }
}
