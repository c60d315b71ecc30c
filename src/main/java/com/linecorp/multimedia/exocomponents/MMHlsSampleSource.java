/*
 * Adapts an HLS URL into a SampleSource by fetching its playlist once and then passing reader
 * calls on to an HlsSampleSource built from it. The first a(long) call starts a single manifest
 * load on the given looper and returns false, and later calls keep returning false until the
 * listener has built reader. For a master playlist the FormatVariantsSelector picks the variant
 * indices, and any failure is kept in error for c() to rethrow. a() and e() keep a reference
 * count, and the last e() cancels the pending callback and releases everything.
 */
package com.linecorp.multimedia.exocomponents;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackInfo;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.hls.HlsMasterPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.upstream.UriDataSource;
import com.google.android.exoplayer.upstream.UriLoadable;
import com.google.android.exoplayer.util.Assertions;
import com.google.android.exoplayer.util.ManifestFetcher;

import java.io.IOException;
import java.util.Arrays;

public final class MMHlsSampleSource implements SampleSource,
		SampleSource.SampleSourceReader {

	private final Uri uri;
	private final UriDataSource dataSource;
	private final Looper looper;
	private final int bufferSegmentCount;
	private final int bufferSegmentSize;
	private final LoadControl loadControl;
	private final BandwidthMeter bandwidthMeter;

	private Context context;
	private final FormatVariantsSelector formatVariantsSelector;

	private SampleSourceReader reader;
	private ManifestFetcher manifestFetcher;
	private Exception error;
	private HlsManifestListener manifestListener;

	private int refCount;

	public MMHlsSampleSource(Context context, Uri uri,
			UriDataSource dataSource, Looper looper, int bufferSegmentCount,
			int bufferSegmentSize, LoadControl loadControl,
			BandwidthMeter bandwidthMeter,
			FormatVariantsSelector formatVariantsSelector) {
		this.context = context;
		this.uri = uri;
		this.dataSource = dataSource;
		this.looper = looper;
		this.bufferSegmentCount = bufferSegmentCount;
		this.bufferSegmentSize = bufferSegmentSize;
		this.loadControl = loadControl;
		this.bandwidthMeter = bandwidthMeter;
		this.formatVariantsSelector = formatVariantsSelector;
		this.manifestFetcher = new ManifestFetcher<HlsPlaylist>(uri.toString(),
				dataSource, new HlsPlaylistParser());
	}

	@Override
	public final SampleSourceReader a() {
		refCount++;
		return this;
	}

	@Override
	public final boolean a(long timeUs) {
		if (reader != null) {
			return reader.a(timeUs);
		}

		// manifestListener doubles as the started flag, so repeated calls never start a second
		// load.
		if (manifestListener == null) {
			manifestListener = new HlsManifestListener();
			ManifestFetcher fetcher = manifestFetcher;
			ManifestFetcher.SingleFetchHelper helper = fetcher.new SingleFetchHelper(
					new UriLoadable(fetcher.c, fetcher.b, fetcher.a), looper,
					manifestListener);
			helper.d = SystemClock.elapsedRealtime();
			// Starts the single manifest load.
			helper.c.a(helper.b, helper.a, helper);
		}
		return false;
	}

	/**
	 * This and the other delegating methods use reader without a null check, so they assume
	 * preparation has produced it.
	 */
	@Override
	public final int b() {
		return reader.b();
	}

	@Override
	public final TrackInfo a(int track) {
		return reader.a(track);
	}

	@Override
	public final void a(int track, long positionUs) {
		reader.a(track, positionUs);
	}

	@Override
	public final void b(int track) {
		reader.b(track);
	}

	@Override
	public final void c() throws IOException {
		// A stored failure wins over the reader, so it surfaces even when no reader was ever
		// built.
		if (error != null) {
			throw new IOException(error);
		} else if (reader != null) {
			reader.c();
		}
	}

	@Override
	public final boolean b(int track, long positionUs) {
		return reader.b(track, positionUs);
	}

	@Override
	public final int a(int track, long positionUs,
			MediaFormatHolder formatHolder, SampleHolder sampleHolder,
			boolean onlyReadDiscontinuity) {
		return reader.a(track, positionUs, formatHolder, sampleHolder,
				onlyReadDiscontinuity);
	}

	@Override
	public final void b(long positionUs) {
		reader.b(positionUs);
	}

	@Override
	public final long d() {
		return reader.d();
	}

	@Override
	public final void e() {
		Assertions.c();

		refCount--;
		// Release happens only at zero: two a() calls give refCount 2, the first e() leaves 1 and
		// does nothing, and the second frees.
		if (refCount == 0) {
			if (manifestListener != null) {
				HlsManifestListener listener = manifestListener;
				// The load itself is not stopped; the flag turns its eventual callback into a
				// no-op.
				listener.cancelled = true;
				manifestFetcher = null;
				manifestListener = null;
			}

			if (reader != null) {
				reader.e();
				reader = null;
			}

			context = null;
		}
	}

	/**
	 * Returns indices into the master playlist's variants; an empty array is rejected and anything
	 * thrown is stored as error.
	 */
	public interface FormatVariantsSelector {
		int[] selectVariants(Context context, HlsMasterPlaylist playlist)
				throws Exception;
	}

	class HlsManifestListener implements ManifestFetcher.ManifestCallback {
		boolean cancelled;

		@Override
		public final void a(Object manifest) {
			HlsPlaylist playlist = (HlsPlaylist) manifest;
			if (cancelled) {
				return;
			}
			try {
				int[] variantIndices = null;
				// A media playlist keeps variantIndices null, which is passed on to HlsChunkSource
				// as is.
				if (playlist instanceof HlsMasterPlaylist) {
					HlsMasterPlaylist masterPlaylist = (HlsMasterPlaylist) playlist;
					variantIndices = formatVariantsSelector.selectVariants(
							context, masterPlaylist);

					new StringBuilder(
							"[MMHlsSampleSource] selected format indices : ")
							.append(Arrays.toString(variantIndices));

					if (variantIndices.length == 0) {
						throw new IllegalStateException(
								"No variants selected.");
					}
				}
				HlsChunkSource chunkSource = new HlsChunkSource(dataSource,
						uri.toString(), playlist, bandwidthMeter, variantIndices);
				// The buffer size is segment count times segment size, e.g. 256 segments of 65536
				// bytes give 16,777,216 bytes.
				reader = new HlsSampleSource(chunkSource, loadControl,
						bufferSegmentCount * bufferSegmentSize).a();

			} catch (Exception e) {
				error = e;
			}
		}

		@Override
		public final void a(IOException e) {
			if (cancelled) {
				return;
			}
			// Load errors are only stored; c() reports them.
			error = e;
		}
	}
}
