/*
 * Implements MMPlayer on an ExoPlayer instance with MediaCodec video and audio renderers. Both
 * renderers are fed by one adaptive sample source over an HTTP data source, with the file cache in
 * between when one is given. State changes, buffering and video-size callbacks arrive on inner
 * listener classes, which update flags here and post numbered messages to MMPlayerEventHandler,
 * where the public listeners are kept. Calls must go constructor, setDataSource, then prepare,
 * because prepare needs the renderers that only setDataSource creates. reset discards the player
 * and renderers, so a new setDataSource is needed after it. Errors whose causes include a fatal
 * type also evict the source's entry from the file cache.
 */
package com.linecorp.multimedia;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.HttpDataSource;
import com.google.android.exoplayer.upstream.Loader;
import com.google.android.exoplayer.upstream.TransferListener;
import com.google.android.exoplayer.upstream.UriDataSource;
import com.linecorp.multimedia.exceptions.MMCacheInvalidException;
import com.linecorp.multimedia.exceptions.MMUnknowFormatException;
import com.linecorp.multimedia.exocomponents.MMAdaptiveSampleSource;
import com.linecorp.multimedia.exocomponents.MMExtractorSampleSource;
import com.linecorp.multimedia.exocomponents.MMFileCache;
import com.linecorp.multimedia.exocomponents.MMHttpDataSource;
import com.linecorp.multimedia.util.ExceptionUtils;
import com.linecorp.multimedia.util.MMPlayerEventHandler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

public class MMPlayerExoPlayerImpl extends MMPlayer {
	/**
	 * Exception types that, when found among an error's causes, make the error callback drop the
	 * cached entry for the current key.
	 */
	private static final Class<?>[] fatalErrors = {
			MMUnknowFormatException.class,
			Loader.UnexpectedLoaderException.class,
			Error.class,
			MMCacheInvalidException.class
	};

	// 실제 플레이어
	private ExoPlayer player;

	private final String userAgent;
	private final MMFileCache fileCache;
	/**
	 * Keeps the public listeners and receives the numbered messages posted by the inner listeners.
	 */
	private final MMPlayerEventHandler eventHandler;

	// 부가 정보
	private boolean isNetworkSource;
	private MediaCodecVideoTrackRenderer videoRenderer;
	private MediaCodecAudioTrackRenderer audioRenderer;
	private Surface surface;
	/**
	 * Last state seen by InnerPlayerListener; it lets completion fire only when state 5 is entered
	 * from another state.
	 */
	private int playbackState;
	/**
	 * preparing and seeking are set by prepare and seekTo and cleared on the next state 4
	 * callback, which then posts prepared or seek complete.
	 */
	private boolean preparing;
	private boolean seeking;
	/**
	 * Raw key from setDataSource, used for eviction from the file cache on a fatal error.
	 */
	private String cacheKey;
	private OnHttpConnectionListener httpConnectionListener;
	private boolean useCache = true;
	private float volume = 1.0f;
	private int videoWidth = 0;
	private int videoHeight = 0;
	private boolean released = false;

	public MMPlayerExoPlayerImpl(String userAgent, MMFileCache fileCache, Looper looper) {
		// With no user agent, getUserAgent(null) returns the cached value or, on first use, plain
		// Android, because the null context fails inside its try block.
		this.userAgent = (userAgent != null) ? userAgent : MMConfig.getUserAgent(null);
		this.fileCache = fileCache;
		this.eventHandler = new MMPlayerEventHandler(this, looper);

		// The ExoPlayer exists from construction on, but the renderers exist only after
		// setDataSource.
		initPlayer();
	}

	/**
	 * Given to each HTTP data source through createDataSource. Only when an
	 * OnHttpConnectionListener is set does it read the response code, turning any failure into an
	 * HttpDataSourceException tied to the request's DataSpec; non-IO exceptions are first wrapped
	 * in IOException.
	 */
	class InnerHttpConnectionListener implements MMHttpDataSource.OnMMHttpDataSourceConnectionListener {
		@Override
		public final void onConnected(HttpURLConnection connection, DataSpec dataSpec)
				throws HttpDataSource.HttpDataSourceException
		{
			if (httpConnectionListener != null) {
				try {
					connection.getResponseCode();
				} catch (IOException e) {
					throw new HttpDataSource.HttpDataSourceException(e, dataSpec);
				} catch (Exception e) {
					throw new HttpDataSource.HttpDataSourceException(new IOException(e), dataSpec);
				}
			}
		}
	}

	@Override
	public final void setDisplay(SurfaceHolder sh) {
		// The surface is stored even before renderers exist, and setDataSource applies it once the
		// video renderer is built.
		surface = sh.getSurface();
		if (videoRenderer != null) {
			player.a(videoRenderer, surface);
		}
	}

	@Override
	public final void setSurface(Surface s) {
		surface = s;
		if (videoRenderer != null) {
			player.a(videoRenderer, surface);
		}
	}

	@Override
	public final void setOnErrorListener(OnErrorListener listener) {
		// Listeners are kept on eventHandler rather than in this class.
		eventHandler.errorListener = listener;
	}

	@Override
	public final void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
		eventHandler.bufferingUpdateListener = listener;
	}

	@Override
	public final void setOnPreparedListener(OnPreparedListener listener) {
		eventHandler.preparedListener = listener;
	}

	@Override
	public final void setOnCompletionListener(OnCompletionListener listener) {
		eventHandler.completionListener = listener;
	}

	@Override
	public final void setOnInfoListener(OnInfoListener listener) {
		// not used for a real
	}

	@Override
	public final void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
		eventHandler.videoSizeChangedListener = listener;
	}

	@Override
	public final void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
		eventHandler.seekCompleteListener = listener;
	}

	@Override
	public final void setOnPlayPositionListener(long[] captionTimes, long captionTimeout,
			OnPlayPositionListener listener)
	{
		// Tracking is set up on eventHandler at once; start later calls schedulePositionUpdates on
		// it.
		eventHandler.startPlayPositionTracking(captionTimes, captionTimeout, listener);
	}

	@Override
	public final void setOnHttpConnectionListener(OnHttpConnectionListener listener) {
		// Its presence enables the response-code check in InnerHttpConnectionListener.
		httpConnectionListener = listener;
	}

	@Override
	public final void setDataSource(Context context, Uri uri, Map<String, String> headers, String key)
			throws IllegalStateException, IOException
	{
		// only network sources (not file, asset, content or rtsp) report buffering progress
		final boolean local;
		final String uriScheme = uri.getScheme();
		if ("file".equals(uriScheme) || TextUtils.isEmpty(uriScheme)) {
			if (uri.getPath().startsWith("/android_asset/")) {
				local = true;
			} else {
				local = true;
			}
		} else if ("asset".equals(uriScheme)) {
			local = true;
		} else if ("content".equals(uriScheme)) {
			local = true;
		} else if ("rtsp".equals(uriScheme)) {
			local = true;
		} else {
			local = false;
			isNetworkSource = true;
		}
		// The explicit false covers a second setDataSource after an earlier network source without
		// a reset in between.
		if (local) {
			isNetworkSource = false;
		}
		final Map<String, String> functionalHeaders = headers;
		final TransferListener transferListener = null;
		// useCache is read here, so setUseCache only affects later setDataSource calls.
		final UriDataSource dataSource = MMConfig.createDataSource(
				context,
				fileCache,
				userAgent,
				functionalHeaders,
				useCache,
				transferListener,
				new InnerHttpConnectionListener());
		final DefaultBandwidthMeter adaptiveBandWidth = new DefaultBandwidthMeter();
		// The raw key is kept for eviction, while the sample source gets the derived key from
		// buildCacheKey.
		this.cacheKey = key;
		// The sample source receives the event handler's looper and reports back through
		// InnerBufferingListener.
		final MMAdaptiveSampleSource sampleSource = new MMAdaptiveSampleSource(
				context,
				uri,
				dataSource,
				adaptiveBandWidth,
				fileCache,
				MMConfig.buildCacheKey(key),
				eventHandler.getLooper(),
				new InnerBufferingListener());
		// Both renderers read from the one sample source. The stored volume and surface are
		// applied here, because setVolume and setSurface skip the player while the renderers are
		// null.
		videoRenderer = new MediaCodecVideoTrackRenderer(sampleSource, eventHandler, new InnerVideoListener());
		audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource);
		player.a(audioRenderer, volume);
		if (surface != null) {
			player.a(videoRenderer, surface);
		}
	}

	class InnerBufferingListener implements MMExtractorSampleSource.MMSampleSourceListener {
		@Override
		public final void onBuffering() {
			// Only network sources with a buffering listener compute a percentage, and any
			// exception while doing so is dropped silently.
			if (isNetworkSource && eventHandler.bufferingUpdateListener != null) {
				try {
					final long bufferedPosition = player.g();
					final long duration = player.e();
					final int percent;
					if (bufferedPosition <= 0L || duration <= 0L) {
						percent = 0;
					} else {
						// The percentage is bufferedPosition*100/duration, truncated: 30000 of
						// 120000 gives 25, and a zero or negative value on either side gives 0.
						percent = (int) ((duration != 0L) ? (bufferedPosition * 100f / duration) : 100f);
					}
					// 4: buffering update
					final Message msg = eventHandler.obtainMessage(4, percent, 0);
					eventHandler.sendMessage(msg);
				} catch (Exception e) {
					// ignored
				}
			}
		}

		@Override
		public final void onSeekRequested(int positionMs) {
			// The requested position is passed to the player only while one exists.
			if (player != null) {
				player.a(positionMs);
			}
		}
	}

	class InnerVideoListener implements MediaCodecVideoTrackRenderer.EventListener {
		@Override
		public final void a(int width, int height) {
			// The size is stored before message 6 is posted, so getVideoWidth and getVideoHeight
			// already match when the message is handled.
			videoWidth = width;
			videoHeight = height;
			// 6: video size changed
			final Message msg = eventHandler.obtainMessage(6, width, height);
			eventHandler.sendMessage(msg);
		}
	}

	@Override
	public final void setUseCache(boolean enable) {
		this.useCache = enable;
	}

	@Override
	public final void prepare() {
		// Sets preparing so that the next state 4 callback posts the prepared message once.
		preparing = true;
		// Renderer order is video, then audio; both are null unless setDataSource ran since the
		// last reset.
		player.a(new TrackRenderer[]{videoRenderer, audioRenderer});
	}

	@Override
	public final void reset() {
		// A released player stays released; reset is ignored.
		if (released) {
			return;
		}
		if (player != null) {
			player.d();
		}
		// A fresh ExoPlayer replaces the old one and the renderers are dropped, so setDataSource
		// and prepare must run again; volume, surface and useCache are kept.
		initPlayer();
	}

	@Override
	public final void stop() {
		player.c();
	}

	@Override
	public final void start() {
		final int state = player.a();
		if (state == 5) { // ended
			player.a(0L);
		} else if (state == 4) { // ready
			if (!player.b()) {
				// close to the end: step back one second before resuming
				final long duration = player.e();
				final long currentPos = player.f();
				// This applies only in state 4 when not already playing. With duration 60000 and
				// position 59500, less than 1000 remain, so 59000 is used; a duration under 1000
				// clamps the target to 0.
				if (duration - currentPos < 1000) {
					long seekPos = duration - 1000;
					if (seekPos < 0) seekPos = 0;
					player.a(seekPos);
				}
			}
		}
		player.a(true);
		// Position updates are scheduled again on every start.
		eventHandler.schedulePositionUpdates();
	}

	@Override
	public final void seekTo(int progress) {
		// Marks the seek so that the next state 4 callback posts seek complete.
		seeking = true;
		long to = progress;
		final long duration = player.e();
		// progress is clamped to 0..duration, then any target within the last 1000 becomes
		// duration - 1000, floored at 0. For example, progress 70000 with duration 60000 clamps to
		// 60000 and ends at 59000.
		if (to > duration) {
			to = (int) duration;
		}
		if (to < 0) {
			to = 0;
		}
		if (duration - to < 1000) { // 끝 1초 전으로 이동
			long seekPos = duration - 1000;
			if (seekPos < 0) seekPos = 0;
			player.a(seekPos);
		} else {
			player.a(to);
		}
	}

	@Override
	public final void pause() {
		player.a(false);
	}

	@Override
	public final void setVolume(float volume) {
		this.volume = volume;
		// The volume is always stored but applied now only if the audio renderer exists; otherwise
		// setDataSource applies the stored value.
		if (audioRenderer != null) {
			player.a(audioRenderer, volume);
		}
	}

	@Override
	public final boolean isPlaying() {
		return player.b();
	}

	@Override
	public final int getCurrentPosition() {
		// Narrowed to int because the MMPlayer contract returns int.
		return (int) player.f();
	}

	@Override
	public final int getDuration() {
		return (int) player.e();
	}

	@Override
	public final void release() {
		released = true;
		// Public listeners are cleared on eventHandler before the player is torn down.
		eventHandler.clearListeners();
		player.d();
		videoWidth = 0;
		videoHeight = 0;
		isNetworkSource = false;
		preparing = false;
		seeking = false;
		videoRenderer = null;
		audioRenderer = null;
	}

	@Override
	public final boolean isReleased() {
		return released;
	}

	@Override
	public final int getVideoWidth() {
		// Set by InnerVideoListener; 0 before the first size callback and after reset or release.
		return videoWidth;
	}

	@Override
	public final int getVideoHeight() {
		return videoHeight;
	}

	private void initPlayer() {
		// Called from the constructor and from reset. Each call builds a new ExoPlayer with its
		// own InnerPlayerListener and clears the per-source state; playbackState, surface, volume
		// and useCache are left untouched.
		player = ExoPlayer.Factory.a();
		player.a(new InnerPlayerListener());
		videoWidth = 0;
		videoHeight = 0;
		isNetworkSource = false;
		preparing = false;
		seeking = false;
		videoRenderer = null;
		audioRenderer = null;
	}

	class InnerPlayerListener implements ExoPlayer.Listener {
		@Override
		public final void a(final int state) {
			// Only states 4 and 5 post messages, and every state is then stored in playbackState.
			switch (state) {
				case 4: // ready
					// Prepared and seek complete may both be posted by the same ready callback.
					if (preparing) {
						preparing = false;
						eventHandler.sendEmptyMessage(1); // prepared
					}
					if (seeking) {
						seeking = false;
						eventHandler.sendEmptyMessage(2); // seek complete
					}
					break;
				case 5: // ended
					// On entry into state 5, the player gets a(false), as pause() does, and a(0L)
					// when e() is positive, before message 3 is posted. A repeated 5 does nothing
					// until another state is seen.
					if (playbackState != 5) {
						// completion is reported only once per end of playback
						playbackState = state;
						player.a(false);
						if (player.e() > 0) {
							player.a(0L);
						}
						eventHandler.sendEmptyMessage(3); // completion
					}
					break;
			}
			playbackState = state;
		}

		@Override
		public final void a(ExoPlaybackException error) {
			// Fatal causes evict the entry under the raw cacheKey. Every error, fatal or not, is
			// still posted with the exception as the message payload.
			if (fileCache != null && ExceptionUtils.isCauseOfAny(error, fatalErrors)) {
				fileCache.remove(cacheKey);
			}
			
			// 5: error
			final Message msg = eventHandler.obtainMessage(5, error);
			eventHandler.sendMessage(msg);
		}
	}
}
