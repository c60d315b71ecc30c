// Stand-in for ExoPlayer r1 (com.google.android.exoplayer, not served; only 2.x is): the members
// that com.linecorp.multimedia calls or implements, by the (minified) names it uses them.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The player. States: 1 idle, 4 ready, 5 ended. The stand-in decodes nothing: prepare makes it
 * ready, and while it plays its position follows the clock; the duration is unknown (-1).
 */
public interface ExoPlayer {

    interface Listener {
        void a(int state);

        void a(ExoPlaybackException error);
    }

    final class Factory {
        public static ExoPlayer a() {
            return new Player();
        }
    }

    /** Adds a listener. */
    void a(Listener listener);

    /** Prepares with the renderers. */
    void a(TrackRenderer[] renderers);

    /** Sends a message (a surface, a volume) to a renderer. */
    void a(TrackRenderer renderer, Object message);

    /** Seeks to a position in ms. */
    void a(long positionMs);

    /** Plays or pauses. */
    void a(boolean playWhenReady);

    /** The state. */
    int a();

    /** Whether it plays when ready. */
    boolean b();

    /** Stops. */
    void c();

    /** Releases. */
    void d();

    /** The duration in ms, -1 when unknown. */
    long e();

    /** The position in ms. */
    long f();

    /** The buffered position in ms. */
    long g();

    final class Player implements ExoPlayer {
        private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        private final List<Listener> listeners = new CopyOnWriteArrayList<>();
        private int state = 1;
        private boolean playWhenReady;
        private long position;
        private long startedAt;

        @Override
        public void a(Listener listener) {
            listeners.add(listener);
        }

        @Override
        public void a(TrackRenderer[] renderers) {
            setState(4);
        }

        @Override
        public void a(TrackRenderer renderer, Object message) {
        }

        @Override
        public void a(long positionMs) {
            position = positionMs;
            startedAt = SystemClock.elapsedRealtime();
            if (state != 1) {
                setState(4);
            }
        }

        @Override
        public void a(boolean play) {
            position = f();
            startedAt = SystemClock.elapsedRealtime();
            playWhenReady = play;
        }

        @Override
        public int a() {
            return state;
        }

        @Override
        public boolean b() {
            return playWhenReady;
        }

        @Override
        public void c() {
            playWhenReady = false;
            setState(1);
        }

        @Override
        public void d() {
            playWhenReady = false;
            listeners.clear();
            handler.removeCallbacksAndMessages(null);
        }

        @Override
        public long e() {
            return -1;
        }

        @Override
        public long f() {
            return playWhenReady && state == 4 ? position + SystemClock.elapsedRealtime() - startedAt : position;
        }

        @Override
        public long g() {
            return f();
        }

        private void setState(final int newState) {
            state = newState;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : listeners) {
                        listener.a(newState);
                    }
                }
            });
        }
    }
}
