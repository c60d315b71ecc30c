/*
 * Fits a single media file to the player's sample source interfaces without handing out any
 * samples: it loads the file and reports progress. The first a(long) call builds a Loader with an
 * ExtractingLoadable, and that loadable's d() drives the extractor over the file. The
 * ExtractorOutput methods record tracks, and f() marks them built. Errors and byte counts gathered
 * while loading are read back through c() and d(), and seeks are passed to the listener in
 * milliseconds.
 */
package com.linecorp.multimedia.exocomponents;

import android.net.Uri;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackInfo;
import com.google.android.exoplayer.drm.DrmInitData;
import com.google.android.exoplayer.extractor.DefaultExtractorInput;
import com.google.android.exoplayer.extractor.Extractor;
import com.google.android.exoplayer.extractor.ExtractorInput;
import com.google.android.exoplayer.extractor.ExtractorOutput;
import com.google.android.exoplayer.extractor.PositionHolder;
import com.google.android.exoplayer.extractor.SeekMap;
import com.google.android.exoplayer.extractor.TrackOutput;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.Loader;
import com.google.android.exoplayer.upstream.UriDataSource;
import com.google.android.exoplayer.util.ParsableByteArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Sample source of a single media file: one load reads the file through the extractor, which
 * reports the tracks; the listener hears of each buffered piece.
 */
public final class MMExtractorSampleSource implements SampleSource, SampleSource.SampleSourceReader, ExtractorOutput {

    public interface MMSampleSourceListener {
        /** More of the file was buffered. */
        void onBuffering();

        /** The source wants the player to seek (ms). */
        void onSeekRequested(int positionMs);
    }

    private final Uri uri;
    private final String cacheKey;
    private final UriDataSource dataSource;
    private final MMSampleSourceListener listener;
    private final Extractor extractor;
    /**
     * c(trackId) adds one entry per call, in call order, so indexes follow that order rather than
     * the ids; a repeated id adds a second entry.
     */
    private final List<TrackInfo> tracks = new ArrayList<>();
    private Loader loader;
    private volatile boolean tracksBuilt;
    private volatile long bufferedBytes;
    /**
     * Set by the loader callback and rethrown by c(). Nothing clears it, so once it is set every
     * later c() call throws it.
     */
    private IOException error;

    public MMExtractorSampleSource(Uri uri, String cacheKey, UriDataSource dataSource, Allocator allocator,
            int bufferSize, MMSampleSourceListener listener, Extractor extractor) {
        this.uri = uri;
        this.cacheKey = cacheKey;
        this.dataSource = dataSource;
        this.listener = listener;
        this.extractor = extractor;
        extractor.a(this);
    }

    @Override
    public SampleSourceReader a() {
        return this;
    }

    @Override
    public boolean a(long positionUs) {
        // Only the first call, or the first after e(), builds a Loader and passes it an
        // ExtractingLoadable; later calls only report whether f() has run.
        if (loader == null) {
            loader = new Loader("Loader:MMExtractorSampleSource");
            loader.a(new ExtractingLoadable(), new Loader.Callback() {
                @Override
                public void j_() {
                }

                @Override
                public void a(Loader.Loadable loadable, IOException e) {
                    // The IOException is kept so that c() can rethrow it on its caller's thread.
                    error = e;
                }

                @Override
                public void a(Loader.Loadable loadable) {
                }
            });
        }
        // False until f() sets tracksBuilt; b(int, long) gives the same answer.
        return tracksBuilt;
    }

    @Override
    public int b() {
        return tracks.size();
    }

    @Override
    public TrackInfo a(int track) {
        return tracks.get(track);
    }

    @Override
    public void a(int track, long positionUs) {
    }

    @Override
    public void b(int track) {
    }

    @Override
    public void c() throws IOException {
        if (error != null) {
            throw error;
        }
    }

    @Override
    public boolean b(int track, long positionUs) {
        return tracksBuilt;
    }

    @Override
    public int a(int track, long positionUs, MediaFormatHolder formatHolder, SampleHolder sampleHolder, boolean onlyReadDiscontinuity) {
        // no decoder here: nothing to hand over
        return -2;
    }

    @Override
    public void b(long positionUs) {
        // Microseconds to milliseconds with truncation: 1,500,999 becomes 1500.
        listener.onSeekRequested((int) (positionUs / 1000));
    }

    @Override
    public long d() {
        return bufferedBytes;
    }

    @Override
    public void e() {
        // Does nothing if no load was started; after this, a later a(long) builds a new Loader and
        // ExtractingLoadable.
        if (loader != null) {
            loader.b();
            loader = null;
        }
    }

    // ExtractorOutput: the extractor reports its tracks here

    @Override
    public TrackOutput c(int trackId) {
        // trackId is not stored; the new TrackInfo takes the next index in tracks.
        tracks.add(new TrackInfo());
        return new TrackOutput() {
            @Override
            public void a(MediaFormat format) {
            }

            @Override
            public int a(ExtractorInput input, int length, boolean allowEndOfInput) throws IOException, InterruptedException {
                try {
                    input.a(length);
                } catch (java.io.EOFException e) {
                    // An EOFException becomes -1 instead of propagating, and nothing is counted
                    // for that piece.
                    return -1;
                }
                // Counted only after input.a returns normally, e.g. pieces of 4096 and 1024 bytes
                // bring bufferedBytes to 5120.
                bufferedBytes += length;
                listener.onBuffering();
                return length;
            }

            @Override
            public void a(ParsableByteArray data, int length) {
                data.c(length);
            }

            @Override
            public void a(long timeUs, int flags, int size, int offset, byte[] encryptionKey) {
            }
        };
    }

    @Override
    public void a(DrmInitData drmInitData) {
    }

    @Override
    public void a(SeekMap seekMap) {
    }

    @Override
    public void f() {
        tracksBuilt = true;
    }

    /** Reads the whole file through the extractor. */
    private final class ExtractingLoadable implements Loader.Loadable {
        private volatile boolean canceled;

        @Override
        public void b() {
            // Both loops in d() check this flag, so a cancel takes effect once the current
            // extractor step returns.
            canceled = true;
        }

        @Override
        public boolean c() {
            return canceled;
        }

        @Override
        public void d() throws IOException, InterruptedException {
            PositionHolder position = new PositionHolder();
            int result = 0;
            // Each pass builds a new DataSpec and input starting at position.a. The loop ends on
            // cancel or when the extractor's result is -1.
            while (!canceled && result != -1) {
                long length = dataSource.a(new DataSpec(uri, position.a, -1, cacheKey));
                ExtractorInput input = new DefaultExtractorInput(dataSource, position.a, length);
                try {
                    // The extractor.a(input) check runs only on a pass that starts at 0; a false
                    // result ends the load with this IOException.
                    if (position.a == 0 && !extractor.a(input)) {
                        throw new IOException("Not matched extractor.");
                    }
                    input.a();
                    result = 0;
                    // Repeats extractor.a(input, position) while it returns 0. Any other value
                    // leaves this loop, and only -1 also ends the outer one.
                    while (!canceled && result == 0) {
                        result = extractor.a(input, position);
                    }
                } finally {
                    // Runs even when the extractor throws, so every pass that called dataSource.a
                    // with a DataSpec reaches this call as well.
                    dataSource.a();
                }
            }
        }
    }
}
