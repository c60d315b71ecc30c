/*
 * Abstract player contract implemented by LineMediaPlayer and by the concrete players chosen in
 * MMConfig.createPlayer, plus the listener interfaces they report through. Callers set listeners,
 * output and data source, then prepare and control playback.
 */
package com.linecorp.multimedia;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.Map;

public abstract class MMPlayer {
	public static interface OnHttpConnectionListener {

	}

	public static interface OnErrorListener {
		/**
		 * The failure arrives as an Exception rather than as error codes.
		 */
		boolean onError(MMPlayer player, Exception e);
	}

	public static interface OnCompletionListener {
		void onCompletion(MMPlayer player);
	}

	public static interface OnPreparedListener {
		void onPrepared(MMPlayer player);
	}

	public static interface OnSeekCompleteListener {

	}

	public static interface OnBufferingUpdateListener {
		void onBufferingUpdate(MMPlayer player, int percent);
	}

	public static interface OnVideoSizeChangedListener {
		void onVideoSizeChanged(MMPlayer player, int videoWidth, int videoHeight);
	}

	public static interface OnInfoListener {

	}

	public static interface OnPlayPositionListener {
		/**
		 * Receives the play position; the caption times and timeout that shape these calls are
		 * given to setOnPlayPositionListener.
		 */
		void onPlayPosition(MMPlayer player, final long position);
	}

	public abstract void setDisplay(SurfaceHolder sh);

	public abstract void setSurface(Surface s);

	public abstract void setOnErrorListener(OnErrorListener listener);

	public abstract void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

	public abstract void setOnPreparedListener(OnPreparedListener listener);

	public abstract void setOnCompletionListener(OnCompletionListener listener);

	public abstract void setOnInfoListener(OnInfoListener listener);

	public abstract void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

	public abstract void setOnSeekCompleteListener(OnSeekCompleteListener listener);

	/**
	 * LineMediaPlayer stores times and timeout and passes both again to each new inner player.
	 */
	public abstract void setOnPlayPositionListener(long[] times, long timeout, OnPlayPositionListener listener);

	public abstract void setOnHttpConnectionListener(OnHttpConnectionListener listener);

	/**
	 * key names the source's cached copy; the ExoPlayer implementation derives its cache key from
	 * it with MMConfig.buildCacheKey.
	 */
	public abstract void setDataSource(Context context, Uri uri, Map<String, String> headers, String key)
			throws IllegalStateException, IOException;

	public abstract void setUseCache(boolean enable);

	public abstract void prepare();

	public abstract void reset();

	public abstract void stop();

	public abstract void start();

	public abstract void seekTo(int progress);

	public abstract void pause();

	public abstract void setVolume(float volume);

	public abstract boolean isPlaying();

	public abstract int getCurrentPosition();

	public abstract int getDuration();

	public abstract void release();

	/**
	 * In the shown implementations this stays true after release, and reset is ignored from then
	 * on.
	 */
	public abstract boolean isReleased();

	public abstract int getVideoWidth();

	public abstract int getVideoHeight();
}
