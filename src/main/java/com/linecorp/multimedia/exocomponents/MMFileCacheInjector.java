/*
 * Prefetches a media URI in the background so its bytes pass through the caching data source from
 * MMConfig into the file cache, with an MP4 extractor driving the reads and every sample
 * discarded. precache builds the key, returns if fragments already exist for it, and wires a
 * rate-limiting transfer listener into the data source. It pairs an ExtractorHolder with a
 * discarding output, submits an ExtractingRunnable and records it under the built key. The
 * runnable reopens the source at its saved offset and lets the extractor read until it stops, then
 * removes its own map entry.
 */
package com.linecorp.multimedia.exocomponents;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.drm.DrmInitData;
import com.google.android.exoplayer.extractor.DefaultExtractorInput;
import com.google.android.exoplayer.extractor.Extractor;
import com.google.android.exoplayer.extractor.ExtractorInput;
import com.google.android.exoplayer.extractor.ExtractorOutput;
import com.google.android.exoplayer.extractor.PositionHolder;
import com.google.android.exoplayer.extractor.SeekMap;
import com.google.android.exoplayer.extractor.TrackOutput;
import com.google.android.exoplayer.extractor.mp4.Mp4Extractor;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.TransferListener;
import com.google.android.exoplayer.upstream.UriDataSource;
import com.google.android.exoplayer.util.Assertions;
import com.google.android.exoplayer.util.MimeTypes;
import com.google.android.exoplayer.util.ParsableByteArray;
import com.linecorp.multimedia.MMConfig;
import com.linecorp.multimedia.exceptions.MMWriteCacheException;

import java.io.EOFException;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;

/**
 * Prefetch and write cache without any preparing.
 * Currently this works only MP4 files.
 */
public class MMFileCacheInjector {

	private final ExecutorService executor;
	/**
	 * Keyed by the built key, not the caller's cacheKey. Guarded by synchronizing on the map
	 * itself. A runnable removes its own entry when it finishes.
	 */
	private final HashMap<String, ExtractingRunnable> runnables = new HashMap<String, ExtractingRunnable>();
	private final Context appContext;
	private final String cacheRoot;
	private final MMFileCache fileCache;

	public MMFileCacheInjector(Context context) {
		this.appContext = context.getApplicationContext();
		this.cacheRoot = MMConfig.getUserAgent(context);
		this.fileCache = MMConfig.getFileCache(context);
		if (this.fileCache != null) {
			this.executor = MMConfig.getThreadPool();
		} else {
			this.executor = null;
		}
	}

	public final void precache(Uri uri,
			String cacheKey) {
		// The whole body runs under the runnables lock, and the runnable's cleanup takes the same
		// lock, so even a runnable that ends at once removes its entry only after put has added
		// it. Any failure, including the rate-limit exception from the listener constructor, is
		// swallowed, so nothing is submitted and the caller sees no error.
		synchronized (runnables) {
			if (this.fileCache == null)
				return;

			try {
				String actualKey = MMConfig.buildCacheKey(cacheKey);

				if (this.fileCache.hasFragments(actualKey))
					return;

				// Construction counts this request against the per-key hourly limit and throws
				// when it is exceeded; it runs under the runnables lock, which is the only guard
				// on the listener's static map.
				PreCacheNetworkTransferListener cacheListener = new PreCacheNetworkTransferListener(
						actualKey);
				UriDataSource upstream = MMConfig.createDataSource(appContext,
						this.fileCache, cacheRoot,
						null, false, cacheListener, null);
				ExtractorHolder extractorHolder = new ExtractorHolder(
						new Extractor[] { new Mp4Extractor() },
						new EmptyExtractorOutput());

				ExtractingRunnable runnable = new ExtractingRunnable(uri,
						actualKey, upstream,
						extractorHolder);
				executor.submit(runnable);

				this.runnables.put(actualKey, runnable);
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void finalize() throws Throwable {
		if (this.executor != null)
			this.executor.shutdown();
		super.finalize();
	}

	/**
	 * position carries the byte offset across reopenings of the data source, and needsInit makes
	 * extractor.b() run once for the whole download.
	 */
	class ExtractingRunnable implements Runnable {
		private final Uri uri;
		private final String key;
		private final DataSource dataSource;
		private final ExtractorHolder extractorHolder;
		private final PositionHolder position;
		private volatile boolean cancelled;
		private boolean needsInit;

		public ExtractingRunnable(Uri uri, String key,
				DataSource dataSource, ExtractorHolder extractorHolder) {
			this.uri = Assertions.a(uri);
			this.dataSource = Assertions.a(dataSource);
			this.extractorHolder = Assertions.a(extractorHolder);
			this.key = key;
			position = new PositionHolder();
			position.a = 0;
			needsInit = true;
		}

		@Override
		public void run() {
			int result = 0;
			try {
				while (result == 0 && !cancelled) {
					ExtractorInput input = null;
					try {
						long position = this.position.a;
						// Opens with unbounded length at the saved offset; a known length becomes
						// an absolute end, e.g. reopening at 1000 with 4000 bytes left gives an
						// input ending at 5000.
						long length = dataSource.a(new DataSpec(uri,
								position, -1L, this.key));
						if (length != -1) {
							length += position;
						}
						input = new DefaultExtractorInput(dataSource,
								position, length);
						Extractor extractor = extractorHolder
								.selectExtractor(input);
						if (needsInit) {
							extractor.b();
							needsInit = false;
						}
						while (result == 0
								&& !cancelled) {
							result = extractor.a(input,
									this.position);
						}
					} catch (Exception e) {
						if ((MMConfig.getExceptionCallback() != null)
								&& !(e instanceof InterruptedException)) {
							new MMWriteCacheException(
									"Failed precache in MMFileCacheInjector.",
									e);
						}
						throw e;
					} finally {
						// On result 1 the source is reopened at the position set by the extractor.
						if (result == 1) {
							result = 0;
						} else if (input != null) {
							// For any other result, or an exception (result is still 0 then), the
							// offset the input reached is kept; a nonzero result other than 1 also
							// ends the outer loop.
							this.position.a = input.b();
						}
						dataSource.a();
					}
				}
			} catch (Exception e) {
				new RuntimeException(e);
			} finally {
				// Runs whether the download finished, failed or was cancelled, so the map only
				// holds runs that have not yet ended.
				synchronized (runnables) {
					runnables.remove(key);
				}
			}
		}

	}

	/**
	 * Every track gets a fresh EmptyTrackOutput, but all share one PositionHolder, so the byte
	 * counter sums data across tracks; DRM data, the seek map and f() are ignored.
	 */
	static final class EmptyExtractorOutput implements ExtractorOutput {
		private final long maxBytes;
		private final long maxDurationMs;
		private final PositionHolder positionHolder;

		EmptyExtractorOutput() {
			this(Long.MAX_VALUE, 5000);
		}

		private EmptyExtractorOutput(long maxBytes, long maxDurationMs) {
			this.positionHolder = new PositionHolder();
			this.maxBytes = Long.MAX_VALUE;
			this.maxDurationMs = 5000;
		}

		@Override
		public final TrackOutput c(int arg0) {
			return new EmptyTrackOutput(this.positionHolder, this.maxBytes,
					this.maxDurationMs, (byte) 0);
		}

		@Override
		public final void a(DrmInitData arg0) {
		}

		@Override
		public final void a(SeekMap arg0) {
		}

		@Override
		public final void f() {
		}
	}

	static final class EmptyTrackOutput implements TrackOutput {
		private PositionHolder positionHolder;
		private final long maxBytes;
		private final long maxDurationUs;
		private long lastTimeUs = 0;
		private boolean limitEnabled;

		EmptyTrackOutput(PositionHolder positionHolder, long maxBytes,
				long maxDurationMs, byte unused) {
			this(positionHolder, maxBytes, maxDurationMs);
		}

		private EmptyTrackOutput(PositionHolder positionHolder, long maxBytes,
				long maxDurationMs) {
			this.positionHolder = positionHolder;
			this.maxBytes = maxBytes;
			this.maxDurationUs = maxDurationMs;
		}

		@Override
		public final void a(MediaFormat mediaFormat) {
			limitEnabled = MimeTypes.b(mediaFormat.a);
		}

		@Override
		public final int a(ExtractorInput input, int length, boolean arg2)
				throws IOException, InterruptedException {
			// The counter grows before the checks, so the read that crosses the byte limit is the
			// one that throws. The duration check uses the latest sample timestamp: with the 5000
			// limit, lastTimeUs 5,001,000 gives 5001 > 5000 and the next read throws. The
			// runnable's catch treats InterruptedException apart from other failures.
			positionHolder.a += length;
			try {
				if (limitEnabled) {
					if (positionHolder.a > maxBytes) {
						throw new InterruptedException("Over limit bytes");
					} else if ((lastTimeUs / 1000) > maxDurationUs) {
						throw new InterruptedException("Over limit duration");
					}
				}
				input.a(length);
				return length;
			} catch (EOFException e) {
				return -1;
			}
		}

		@Override
		public final void a(ParsableByteArray data, int length) {
			data.c(length);
			positionHolder.a += length;
		}

		@Override
		public final void a(long timeUs, int flags, int size, int offset,
				byte[] encryptionKey) {
			lastTimeUs = timeUs;
		}

	}

	/**
	 * Caches the first extractor whose a(input) returns true, so later reopenings skip the check.
	 */
	static final class ExtractorHolder {
		private final Extractor[] extractors;
		private final ExtractorOutput output;
		private Extractor selected;

		public ExtractorHolder(Extractor[] extractors,
				ExtractorOutput output) {
			this.extractors = extractors;
			this.output = output;
		}

		public final Extractor selectExtractor(ExtractorInput input)
				throws IOException, InterruptedException {
			if (this.selected != null) {
				return this.selected;
			}

			for (Extractor extractor : this.extractors) {
				try {
					if (extractor.a(input)) {
						this.selected = extractor;
						break;
					}
				} catch (EOFException e) {
				}
				// An EOFException during a check counts as no match; input.a() is called after
				// each rejected extractor before the next is tried.
				input.a();
			}
			if (this.selected == null) {
				throw new IOException("Not matched extractor.");
			}
			this.selected.a(this.output);
			return this.selected;
		}
	}

	// Limits requests per key and hour, opened connections and transferred bytes.
	static final class PreCacheNetworkTransferListener implements
			TransferListener {
		/**
		 * Static and shared by every listener. windowStartMs is reset whenever a key is seen for
		 * the first time; once more than an hour has passed since then, the next repeated key
		 * clears the whole map instead of being counted.
		 */
		private static HashMap<String, Integer> requestCounts = new HashMap<String, Integer>();
		private static long windowStartMs = 0;
		private long bytesTransferred = 0;
		private int connectionCount = 0;

		public PreCacheNetworkTransferListener(String key) throws Exception {
			final long LIMIT_REQ_COUNT_PER_WINDOW = 50;
			final long WINDOW_MS = 1000 * 60 * 60l;

			// The first request for a key stores 0 and later ones within the window store 1, 2,
			// and so on, so the 52nd request gives 51 > 50 and throws.
			long now = System.currentTimeMillis();
			Integer count = requestCounts.get(key);
			if (count == null) {
				windowStartMs = now;
				requestCounts.put(key, 0);
			} else {
				if ((now - windowStartMs) > WINDOW_MS)
					requestCounts.clear();
				else {
					count = count + 1;
					if (count > LIMIT_REQ_COUNT_PER_WINDOW) {
						fail("Too many request per hour.");
					}
					requestCounts.put(key, count);
				}
			}
		}

		private static void fail(final String msg) {
			RuntimeException e = new RuntimeException(msg);
			MMConfig.getExceptionCallback();
			throw e;
		}

		@Override
		public final void b() {
			this.connectionCount++;
			if (connectionCount > 100) {
				fail("Too many connection opened.");
			}
		}

		@Override
		public final void a(int bytesTransferred) {
			// Throws once the running total exceeds 100 * 1024 * 1024 = 104,857,600 bytes; this
			// surfaces inside the runnable's reads and ends the download.
			this.bytesTransferred += bytesTransferred;
			if (this.bytesTransferred > (100 * 1024 * 1024)) {
				fail("Too many byte transfered.");
			}
		}

		@Override
		public final void c() {
		}
	}

}
