/*
 * Adapts android.media.MediaPlayer to the MMPlayer interface by forwarding every control call to
 * one MediaPlayer. Each set*Listener stores the client listener in the shared MMPlayerEventHandler
 * while the MediaPlayer callback only posts a numbered message (1 prepared, 2 seek complete, 3
 * completion, 4 buffering, 5 error, 6 video size), so clients are reached through the handler's
 * looper. prepare() is asynchronous, so start() belongs after message 1. The released flag turns
 * reset() and release() into no-ops after the first release.
 */
package com.linecorp.multimedia;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.linecorp.multimedia.exceptions.MMPlayErrorException;
import com.linecorp.multimedia.util.MMPlayerEventHandler;

import java.io.IOException;
import java.util.Map;

public class MMPlayerMediaPlayerImpl extends MMPlayer {
    /**
     * Flipped once by release(); guards reset() and a repeated release() against a player that no
     * longer exists.
     */
    private boolean released = false;
    private final MediaPlayer player;
    private final MMPlayerEventHandler eventHandler;

    public MMPlayerMediaPlayerImpl() {
        // Picks the calling thread's looper, or the main looper when the thread has none.
        this(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    }

    public MMPlayerMediaPlayerImpl(Looper looper) {
        player = new MediaPlayer();

        eventHandler = new MMPlayerEventHandler(this, looper);
    }

    @Override
    public final void setDisplay(SurfaceHolder sh) {
        player.setDisplay(sh);
    }

    @Override
    public final void setSurface(Surface surface) {
        player.setSurface(surface);
    }

    @Override
    public final void setOnErrorListener(OnErrorListener listener) {
        // A null listener unhooks the MediaPlayer callback and clears the handler field together,
        // so no message 5 is posted or delivered.
        if (listener == null) {
            player.setOnErrorListener(null);
            eventHandler.errorListener = null;
            return;
        }

        // The handler field is filled before the callback is installed, so an immediate error
        // finds a listener.
        eventHandler.errorListener = listener;
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // The raw what and extra codes travel as the message obj inside an
                // MMPlayErrorException.
                Message msg = eventHandler.obtainMessage(5, new MMPlayErrorException(what, extra));
                eventHandler.sendMessage(msg);
                // Returning true marks the error as handled, which under the MediaPlayer contract
                // keeps the completion callback from also firing.
                return true;
            }
        });
    }

    @Override
    public final void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        if (listener == null) {
            player.setOnBufferingUpdateListener(null);
            eventHandler.bufferingUpdateListener = null;
            return;
        }

        eventHandler.bufferingUpdateListener = listener;
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                // Percent is carried in arg1 with arg2 fixed at 0.
                Message msg = eventHandler.obtainMessage(4, percent, 0);
                eventHandler.sendMessage(msg);
            }
        });
    }

    @Override
    public final void setOnPreparedListener(OnPreparedListener listener) {
        if (listener == null) {
            player.setOnPreparedListener(null);
            eventHandler.preparedListener = null;
            return;
        }

        eventHandler.preparedListener = listener;
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                eventHandler.sendEmptyMessage(1);
            }
        });
    }

    @Override
    public final void setOnCompletionListener(OnCompletionListener listener) {
        if (listener == null) {
            player.setOnCompletionListener(null);
            eventHandler.completionListener = null;
            return;
        }

        eventHandler.completionListener = listener;
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                eventHandler.sendEmptyMessage(3);
            }
        });
    }

    @Override
    public final void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        if (listener == null) {
            player.setOnVideoSizeChangedListener(null);
            eventHandler.videoSizeChangedListener = null;
            return;
        }

        eventHandler.videoSizeChangedListener = listener;
        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                // Width in arg1, height in arg2; e.g. 640x360 arrives as arg1=640, arg2=360.
                Message msg = eventHandler.obtainMessage(6, width, height);
                eventHandler.sendMessage(msg);
            }
        });
    }

    @Override
    public final void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        if (listener == null) {
            player.setOnSeekCompleteListener(null);
            eventHandler.seekCompleteListener = null;
            return;
        }

        eventHandler.seekCompleteListener = listener;
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                eventHandler.sendEmptyMessage(2);
            }
        });
    }

    @Override
    public final void setOnPlayPositionListener(final long[] pos, long interval, OnPlayPositionListener listener) {
        // Tracking lives entirely in the event handler; updates begin when start() schedules them.
        eventHandler.startPlayPositionTracking(pos, interval, listener);
    }

    @Override
    public final void prepare() {
        // Returns immediately; the prepared message 1 signals when start() may be called.
        player.prepareAsync();
    }

    @Override
    public final void reset() {
        // MediaPlayer rejects reset() after release(), so the call is skipped once released.
        if (released == true) {
            return;
        }

        player.reset();
    }

    @Override
    public final void stop() {
        player.stop();
    }

    @Override
    public final void start() {
        player.start();
        // Scheduling follows start() so position callbacks only run while playback has begun.
        eventHandler.schedulePositionUpdates();
    }

    @Override
    public final void seekTo(int msec) {
        player.seekTo(msec);
    }

    @Override
    public final void pause() {
        player.pause();
    }

    @Override
    public final void setVolume(float volume) {
        // Applies the same gain to left and right.
        player.setVolume(volume, volume);
    }

    @Override
    public final boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public final int getDuration() {
        return player.getDuration();
    }

    @Override
    public final int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public final void release() {
        // A second release() returns here, so listeners are not cleared twice and the released
        // MediaPlayer is not touched again.
        if (released == true) {
            return;
        }

        released = true;

        // Listeners are dropped first, then the player is reset and released.
        eventHandler.clearListeners();
        player.reset();
        player.release();
    }

    @Override
    public final boolean isReleased() {
        return released;
    }

    @Override
    public final int getVideoWidth() {
        // Any exception, such as one raised for an invalid player state, becomes 0 rather than
        // reaching the caller.
        try {
            if (player == null) {
                return 0;
            }
            return player.getVideoWidth();
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public final int getVideoHeight() {
        try {
            if (player == null) {
                return 0;
            }
            return player.getVideoHeight();
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public final void setDataSource(Context context, Uri uri, Map<String, String> headers, String proxy) throws IllegalStateException, IOException {
        // Headers go straight to MediaPlayer together with the URI.
        player.setDataSource(context, uri, headers);
    }

    /**
     * Info events are not forwarded; the listener is ignored.
     */
    @Override
    public final void setOnInfoListener(OnInfoListener listener) {
    }

    /**
     * HTTP connection events are not forwarded; the listener is ignored.
     */
    @Override
    public final void setOnHttpConnectionListener(OnHttpConnectionListener listener) {
    }

    @Override
    public final void setUseCache(boolean useCache) {
        // 지원안함
    }

}
