/*
 * Static configuration and factory helpers shared by the players: API-level checks, a lazily
 * created shared file cache, a cached user agent, thread helpers, construction of the HTTP and
 * cache data-source chain, cache-key derivation and the choice of player implementation per URI
 * scheme. LineMediaPlayer enters through createPlayer, and the ExoPlayer implementation calls
 * createDataSource when a source is set. The cache, the user agent and the supplier live in static
 * fields behind synchronized accessors. The user agent and supplier are created once, while a
 * cache lookup that yields null is retried on the next call.
 */
package com.linecorp.multimedia;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.upstream.HttpDataSource;
import com.google.android.exoplayer.upstream.TransferListener;
import com.google.android.exoplayer.upstream.UriDataSource;
import com.linecorp.multimedia.exocomponents.MMCacheDataSource;
import com.linecorp.multimedia.exocomponents.MMFileCache;
import com.linecorp.multimedia.exocomponents.MMHttpDataSource;
import com.linecorp.multimedia.exocomponents.MMHttpDataUsageLogTransferListener;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MMConfig {
	private static String userAgent = null;
	private static MMFileCache fileCache = null;
	private static boolean cacheDisabled = false;

	private static boolean isJellyBeanOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	/**
	 * The full-screen player animates in from, and back to, the item's rect on Jelly Bean or later.
	 */
	public static boolean isViewTransitionEnabled() {
		return isJellyBeanOrLater();
	}

	public static boolean isMediaCodecSupported() {
		// True on API 16 and on 18 or later; API 17 is excluded.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT != 17; // JELLY_BEAN_MR1
	}

	/**
	 * Android MediaCodec 을 지원하는 디바이스인지 체크 합니다.
	 */
	public static boolean canUseMediaCodec() {
		return isMediaCodecSupported();
	}

	public synchronized static MMFileCache getFileCache(final Context context) {
		if (cacheDisabled) return null;
		// A null result is not stored, so a missing external cache directory is checked again on
		// the next call.
		if (fileCache == null) {
			if (isJellyBeanOrLater()) {
				final File externalCacheDir = context.getExternalCacheDir();
				if (externalCacheDir == null) return null;
				// The cache lives in an mm subdirectory of the app's external cache directory.
				final File dir = new File(externalCacheDir.getAbsolutePath() + "/mm");
				fileCache = new MMFileCache(dir);
			} else {
				// Below Jelly Bean no cache is created and callers get null, which
				// createDataSource treats as no caching.
				return null;
			}
		}
		return fileCache;
	}

	public synchronized static String getUserAgent(final Context context) {
		if (userAgent == null) {
			final StringBuilder sb = new StringBuilder();
			try {
				final PackageManager pm = context.getPackageManager();
				final PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				// The result has the form Android/ followed by the package versionName, and is
				// kept for all later calls whatever context they pass.
				userAgent = sb.append("Android").append('/').append(pi.versionName).toString();
			} catch (Exception e) {
				userAgent = "Android";
			}
		}
		return userAgent;
	}

	public static interface ImportantExceptionCallback {
	}

	/**
	 * The file cache failed to read or write; the cache itself drops the broken entry.
	 */
	public static void onCacheError() {
		android.util.Log.w("MMConfig", "file cache error");
	}

	private static ImportantExceptionCallback exceptionCallback;

	public synchronized static ImportantExceptionCallback getExceptionCallback() {
		return exceptionCallback;
	}

	public static class ThreadPoolSupplier {
		public synchronized static ExecutorService newExecutor() {
			// Each call builds a new pool of exactly three threads with an unbounded queue;
			// nothing here keeps or shuts it down.
			return new ThreadPoolExecutor(3, 3, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
		}

		public synchronized static void startThread(Runnable runnable) {
			// Starts a new, unpooled thread for each runnable.
			new Thread(runnable).start();
		}
	}

	private static ThreadPoolSupplier threadPoolSupplier;

	public synchronized static ExecutorService getThreadPool() {
		// The supplier instance is created lazily, but the pool comes from a static method, so
		// every call returns a new executor.
		getThreadPoolSupplier();
		return ThreadPoolSupplier.newExecutor();
	}

	public synchronized static void executeAsync(Runnable runnable) {
		getThreadPoolSupplier();
		ThreadPoolSupplier.startThread(runnable);
	}

	private synchronized static ThreadPoolSupplier getThreadPoolSupplier() {
		if (threadPoolSupplier == null) {
			threadPoolSupplier = new ThreadPoolSupplier();
		}
		return threadPoolSupplier;
	}

	private static MMHttpDataTransferListener httpDataTransferListener;

	public static interface MMHttpDataTransferListener {
	}

	public static UriDataSource createDataSource(
			final Context context,
			final MMFileCache fileCache,
			String userAgent,
			final Map<String, String> headers,
			boolean useCache,
			TransferListener transferListener,
			MMHttpDataSource.OnMMHttpDataSourceConnectionListener connectionListener)
	{
		// User-Agent 세팅 - 설정된 UA가 없으면, 패키지 정보로 가져온다.
		final String resultingUserAgent = (userAgent != null) ? userAgent : getUserAgent(context);

		final UriDataSource uriDataSource;
		// The logging listener wraps the caller's transferListener and the static
		// httpDataTransferListener.
		final MMHttpDataUsageLogTransferListener httpLoggingTransferListener = new MMHttpDataUsageLogTransferListener(transferListener, httpDataTransferListener);
		{
			final HttpDataSource httpDataSource = new MMHttpDataSource(resultingUserAgent, httpLoggingTransferListener, connectionListener);
			if (headers != null) {
				for (Map.Entry<String, String> e : headers.entrySet()) {
					httpDataSource.a(e.getKey(), e.getValue());
				}
			}
			// The listener exists before the HTTP source it reports on, so the source is attached
			// to it only after construction.
			httpLoggingTransferListener.dataSource = httpDataSource;
			// With a cache, the HTTP source sits behind MMCacheDataSource, which also receives
			// useCache; without one, it is used directly. The fileCache parameter decides this,
			// not the static field.
			uriDataSource = (fileCache != null) ? new MMCacheDataSource(fileCache, httpDataSource, useCache) : httpDataSource;
		}
		// ExoPlayer's DefaultUriDataSource is the outermost layer: it serves local URIs itself and
		// hands other schemes to the HTTP or cache chain built above.
		return new DefaultUriDataSource(context, uriDataSource);
	}

	public static String buildCacheKey(String name) {
		if (name != null && name.length() > 0) {
			// The key is the sum of the name's char values followed by its String.hashCode. For
			// example, "ab" gives 97+98=195 and hashCode 3105, so "1953105"; a negative hashCode
			// puts a minus sign in the middle. Null or empty names give null.
			int hash = 0;
			for (int i = 0, len = name.length(); i < len; i++) {
				hash += name.charAt(i);
			}
			return "" + hash + name.hashCode();
		}
		return null;
	}

	public static MMPlayer createPlayer(Uri uri, String userAgent, MMFileCache fileCache, Looper looper) {
		// A null looper is replaced by the current thread's looper, else the main looper.
		if (looper == null) {
			if (Looper.myLooper() != null) {
				looper = Looper.myLooper();
			} else {
				looper = Looper.getMainLooper();
			}
		}
		// File, no scheme, asset and content go to MMPlayerMediaPlayerImpl and rtsp goes to
		// MMPlayerMangoPlayerImpl. Any other scheme, such as http, goes to MMPlayerExoPlayerImpl
		// on Jelly Bean or later, else to MMPlayerMediaPlayerImpl.
		final String uriScheme = uri.getScheme();
		if ("file".equals(uriScheme) || TextUtils.isEmpty(uriScheme)) {
			// Paths under /android_asset/ get the same implementation as other file paths.
			if (uri.getPath().startsWith("/android_asset/")) {
				return new MMPlayerMediaPlayerImpl(looper);
			} else {
				return new MMPlayerMediaPlayerImpl(looper);
			}
		} else if ("asset".equals(uriScheme)) {
			return new MMPlayerMediaPlayerImpl(looper);
		} else if ("content".equals(uriScheme)) {
			return new MMPlayerMediaPlayerImpl(looper);
		} else if ("rtsp".equals(uriScheme)) {
			return new MMPlayerMangoPlayerImpl(looper);
		} else {
			// Exo 시도
			if (isJellyBeanOrLater()) {
				// Only the ExoPlayer implementation receives the user agent and the file cache.
				return new MMPlayerExoPlayerImpl(userAgent, fileCache, looper);
			} else {
				return new MMPlayerMediaPlayerImpl(looper);
			}
		}
	}


}
