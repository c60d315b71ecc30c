/*
 * Forwards every MMPlayer call to an inner player that MMConfig.createPlayer picks for each data
 * source, while remembering listeners, volume, the cache flag and the output surface. Each
 * setDataSource releases the old inner player, builds a new one and replays the remembered
 * settings onto it before handing over the source, so settings made before or between sources
 * carry over. Setters store first and forward only when an inner player exists. prepare, start,
 * stop, seekTo and pause forward directly, so they need setDataSource to have been called first.
 * Queries return false or 0 while no inner player exists.
 */
package com.linecorp.multimedia;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.linecorp.multimedia.exocomponents.MMFileCache;

import java.io.IOException;
import java.util.Map;

/**
 * MMPlayer wrapper
 *
 */
public class LineMediaPlayer extends MMPlayer {
	/**
	 * Inner player for the current source; null before the first setDataSource and after a release
	 * that found one.
	 */
	protected MMPlayer wrappedPlayer;

	/**
	 * At most one of surface and surfaceHolder is non-null, because each setter clears the other;
	 * setDataSource prefers surface when replaying.
	 */
	protected Surface surface;
	protected SurfaceHolder surfaceHolder;
	/**
	 * Full volume and caching on by default; both are replayed onto each new inner player.
	 */
	protected float volume = 1;
	protected boolean useCache = true;

	@Override
	public final void setDisplay(SurfaceHolder sh) {
		surface = null;
		surfaceHolder = sh;
		if (wrappedPlayer != null) {
			wrappedPlayer.setDisplay(sh);
		}
	}

	@Override
	public final void setSurface(Surface s) {
		surfaceHolder = null;
		surface = s;
		if (wrappedPlayer != null) {
			wrappedPlayer.setSurface(s);
		}
	}

	/**
	 * Listeners are kept here so they survive the swap of inner players in setDataSource.
	 */
	protected OnErrorListener errorListener;
	protected OnBufferingUpdateListener bufferingUpdateListener;
	protected OnPreparedListener preparedListener;
	protected OnCompletionListener completionListener;
	protected OnVideoSizeChangedListener videoSizeChangedListener;
	protected OnSeekCompleteListener seekCompleteListener;
	protected OnInfoListener infoListener;
	protected OnPlayPositionListener playPositionListener;
	protected OnHttpConnectionListener httpConnectionListener;

	@Override
	public final void setOnErrorListener(OnErrorListener listener) {
		errorListener = listener;
		if (wrappedPlayer != null) {
			wrappedPlayer.setOnErrorListener(listener);
		}
	}

	@Override
	public final void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
		bufferingUpdateListener = listener;
		if (wrappedPlayer != null) {
			wrappedPlayer.setOnBufferingUpdateListener(listener);
		}
	}

	@Override
	public final void setOnPreparedListener(OnPreparedListener listener) {
		preparedListener = listener;
		if (wrappedPlayer != null) {
			wrappedPlayer.setOnPreparedListener(listener);
		}
	}

	@Override
	public final void setOnCompletionListener(OnCompletionListener listener) {
		completionListener = listener;
		if (wrappedPlayer != null) {
			wrappedPlayer.setOnCompletionListener(listener);
		}
	}

	@Override
	public final void setOnInfoListener(OnInfoListener listener) {
		infoListener = listener;
		if (wrappedPlayer != null) {
			wrappedPlayer.setOnInfoListener(listener);
		}
	}

	@Override
	public final void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
		videoSizeChangedListener = listener;
		if (wrappedPlayer != null) {
			wrappedPlayer.setOnVideoSizeChangedListener(listener);
		}
	}

	@Override
	public final void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
		seekCompleteListener = listener;
		if (wrappedPlayer != null) {
			wrappedPlayer.setOnSeekCompleteListener(listener);
		}
	}

	@Override
	public final void setOnPlayPositionListener(long[] captionTimes, long captionTimeout,
			OnPlayPositionListener listener) {
		playPositionListener = listener;
		this.positions = captionTimes;
		// The timeout is kept in positionInterval and passed back as the timeout argument when the
		// next inner player is created.
		positionInterval = captionTimeout;
		if (wrappedPlayer != null) {
			wrappedPlayer.setOnPlayPositionListener(captionTimes, captionTimeout, listener);
		}
	}

	/**
	 * Caption times from setOnPlayPositionListener, replayed together with positionInterval onto
	 * each new inner player.
	 */
	protected long[] positions;
	protected long positionInterval;

	@Override
	public final void setOnHttpConnectionListener(OnHttpConnectionListener listener) {
		httpConnectionListener = listener;
		if (wrappedPlayer != null) {
			wrappedPlayer.setOnHttpConnectionListener(listener);
		}
	}

	@Override
	public final void setDataSource(Context context, Uri uri, Map<String, String> headers, String key)
			throws IllegalStateException, IOException
	{
		// The previous inner player is released first, because the new URI's scheme may call for a
		// different implementation.
		if (wrappedPlayer != null) {
			wrappedPlayer.release();
		}
		try {
			// userAgent and fileCache of this class are always null, so the user agent is left for
			// the inner player to resolve and the shared cache from MMConfig.getFileCache is used,
			// which may itself be null.
			wrappedPlayer = MMConfig.createPlayer(uri, userAgent, ((fileCache != null) ? fileCache : MMConfig.getFileCache(context)), looper);
			// Settings are replayed before the inner setDataSource, so they are in place when the
			// inner player builds its renderers.
			wrappedPlayer.setOnPreparedListener(preparedListener);
			wrappedPlayer.setOnErrorListener(errorListener);
			wrappedPlayer.setOnBufferingUpdateListener(bufferingUpdateListener);
			wrappedPlayer.setOnCompletionListener(completionListener);
			wrappedPlayer.setOnVideoSizeChangedListener(videoSizeChangedListener);
			wrappedPlayer.setOnSeekCompleteListener(seekCompleteListener);
			wrappedPlayer.setOnInfoListener(infoListener);
			wrappedPlayer.setOnPlayPositionListener(positions, positionInterval, playPositionListener);
			wrappedPlayer.setOnHttpConnectionListener(httpConnectionListener);
			wrappedPlayer.setVolume(volume);
			wrappedPlayer.setUseCache(useCache);
			if (surface != null) {
				wrappedPlayer.setSurface(surface);
			}
			else if (surfaceHolder != null) {
				wrappedPlayer.setDisplay(surfaceHolder);
			}
			wrappedPlayer.setDataSource(context, uri, headers, key);
		} catch (IllegalArgumentException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public final void setUseCache(boolean enable) {
		useCache = enable;
		if (wrappedPlayer != null) {
			wrappedPlayer.setUseCache(enable);
		}
	}

	@Override
	public final void prepare() {
		// Needs a prior setDataSource, since wrappedPlayer is otherwise null.
		wrappedPlayer.prepare();
	}

	@Override
	public final void reset() {
		// Once released, reset does nothing, so a released wrapper is not revived.
		if (released) {
			return;
		}
		if (wrappedPlayer != null) {
			wrappedPlayer.reset();
		}
	}

	@Override
	public final void stop() {
		wrappedPlayer.stop();
	}

	@Override
	public final void start() {
		wrappedPlayer.start();
	}

	@Override
	public final void seekTo(int progress) {
		wrappedPlayer.seekTo(progress);
	}

	@Override
	public final void pause() {
		wrappedPlayer.pause();
	}

	@Override
	public final void setVolume(float volume) {
		this.volume = volume;
		if (wrappedPlayer != null) {
			wrappedPlayer.setVolume(volume);
		}
	}

	@Override
	public final boolean isPlaying() {
		if (wrappedPlayer == null) {
			return false;
		}
		return wrappedPlayer.isPlaying();
	}

	@Override
	public final int getCurrentPosition() {
		if (wrappedPlayer == null) {
			return 0;
		}
		return wrappedPlayer.getCurrentPosition();
	}

	@Override
	public final int getDuration() {
		if (wrappedPlayer == null) {
			return 0;
		}
		return wrappedPlayer.getDuration();
	}

	protected boolean released = false;

	@Override
	public final void release() {
		// released is set even without an inner player, so isReleased reports true and reset stays
		// a no-op.
		released = true;
		// Without an inner player, the stored listeners and surface are left as they are.
		if (wrappedPlayer == null) {
			return;
		}
		wrappedPlayer.release();
		wrappedPlayer = null;
		surface = null;
		surfaceHolder = null;
		preparedListener = null;
		errorListener = null;
		bufferingUpdateListener = null;
		completionListener = null;
		videoSizeChangedListener = null;
		seekCompleteListener = null;
		infoListener = null;
		httpConnectionListener = null;
	}

	@Override
	public final boolean isReleased() {
		return released;
	}

	@Override
	public final int getVideoWidth() {
		if (wrappedPlayer == null) {
			return 0;
		}
		return wrappedPlayer.getVideoWidth();
	}

	@Override
	public final int getVideoHeight() {
		if (wrappedPlayer == null) {
			return 0;
		}
		return wrappedPlayer.getVideoHeight();
	}

	private final String userAgent = null;
	private final MMFileCache fileCache = null;
	private final Looper looper;

	/**
	 * Each inner player is built with the looper chosen here.
	 */
	private LineMediaPlayer(Looper looper) {
		this.looper = looper;
	}

	public LineMediaPlayer() {
		// Uses the calling thread's looper, or the main looper when the calling thread has none.
		this((Looper.myLooper() != null) ? Looper.myLooper() : Looper.getMainLooper());
	}
}
