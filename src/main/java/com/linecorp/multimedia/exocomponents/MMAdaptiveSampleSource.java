/*
 * Chooses a playback pipeline for a URI by reading its first bytes. A stream that begins with the
 * seven characters "#EXTM3U" goes to MMHlsSampleSource, and any other stream goes to
 * MMExtractorSampleSource with an Mp4Extractor. The sniff runs as a Loader task on a
 * once-rewindable wrapper around the given source, and its completion callback builds the chosen
 * reader; after that, every SampleSourceReader call is forwarded to that reader. Until then
 * a(long) returns false, and a failed sniff is stored and rethrown from c(). a() and e() count
 * enables, and the last e() releases the reader or cancels the sniff, closes the source and drops
 * the loader and context.
 */
package com.linecorp.multimedia.exocomponents;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackInfo;
import com.google.android.exoplayer.extractor.mp4.Mp4Extractor;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.Loader;
import com.google.android.exoplayer.upstream.UriDataSource;
import com.google.android.exoplayer.util.Assertions;
import com.linecorp.multimedia.exceptions.MMUnknowFormatException;

import java.io.EOFException;
import java.io.IOException;

public final class MMAdaptiveSampleSource implements SampleSource, SampleSource.SampleSourceReader {

    private final Uri uri;
    private final MMOnceRewindableDataSource rewindableSource;
    private final BandwidthMeter bandwidthMeter;
    private final MMFileCache cache;
    private final String cacheKey;
    private final int bufferSegmentSize;
    private final int bufferSegmentCount;
    private final Looper looper;
    private final MMExtractorSampleSource.MMSampleSourceListener listener;

    /**
     * Not final because the last e() sets it to null.
     */
    private Context context;

    /**
     * Non-null only while a sniff is in flight; every callback path resets it to null.
     */
    private FormatSniffer sniffer;
    /**
     * Once set, a(long) always returns false and c() rethrows it.
     */
    private IOException sniffError;
    /**
     * Set only by the completion callback, so every forwarding method below needs a finished sniff
     * first.
     */
    private SampleSourceReader sourceReader;
    private Loader loader;

    /**
     * The latest position given to a(long), which the completion callback passes on to the newly
     * built reader.
     */
    private long positionUs;
    /**
     * Each a() must be matched by one e(); only the call that brings the count back to zero
     * releases resources.
     */
    private int enableCount;

    public MMAdaptiveSampleSource(Context context,
                                  Uri uri, UriDataSource dataSource,
                                  BandwidthMeter bandwidthMeter, MMFileCache cache,
                                  String cacheKey,
                                  Looper looper, MMExtractorSampleSource.MMSampleSourceListener listener) {
        this.context = context;
        this.uri = uri;
        // The sniffer only needs the header length to be rewindable to determine the format.
        this.rewindableSource = new MMOnceRewindableDataSource(dataSource, FormatSniffer.HLS_HEADER.length);
        this.bandwidthMeter = bandwidthMeter;
        this.cache = cache;
        this.cacheKey = cacheKey;
        this.bufferSegmentSize = 65536;
        this.bufferSegmentCount = 160;
        this.looper = looper;
        this.listener = listener;
    }

    @Override
    public final SampleSourceReader a() {
        this.enableCount++;
        return this;
    }

    @Override
    public final boolean a(long positionUs) {
        // Stored before any early return so that a reader built later still starts from the most
        // recent requested position.
        this.positionUs = positionUs;

        if (sniffError != null) {
            return false;
        }

        if (sourceReader != null) {
            return sourceReader.a(positionUs);
        }

        // The loader is created lazily on the first call and reused until the final e().
        if (loader == null) {
            loader = new Loader("Loader:Format Sniffer");
        }

        // The null check keeps a single sniff in flight. After a cancel callback clears it, the
        // next call with no reader and no error starts a fresh sniff.
        if (sniffer == null) {
            sniffer = new FormatSniffer(uri, cacheKey, rewindableSource);
            loader.a(sniffer, new FormatSnifferCallback());
        }

        return false;
    }

    /**
     * Like the other forwarding methods, this dereferences sourceReader directly, so it may only
     * be called once sniffing has produced a reader.
     */
    @Override
    public final int b() {
        return sourceReader.b();
    }

    @Override
    public final TrackInfo a(int track) {
        return sourceReader.a(track);
    }

    @Override
    public final void a(int track, long positionUs) {
        sourceReader.a(track, positionUs);
    }

    @Override
    public final void b(int track) {
        sourceReader.b(track);
    }

    @Override
    public final void c() throws IOException {
        // While the sniff is still running there is neither a reader nor an error, so this does
        // nothing.
        if (sourceReader != null) {
            sourceReader.c();
        } else if (sniffError != null) {
            throw sniffError;
        }
    }

    @Override
    public final boolean b(int track, long positionUs) {
        return sourceReader.b(track,positionUs);
    }

    @Override
    public final int a(int track, long positionUs, MediaFormatHolder mediaFormatHolder,
                               SampleHolder sampleHolder, boolean onlyReadDiscontinuity) {
        return sourceReader.a(track, positionUs, mediaFormatHolder, sampleHolder, onlyReadDiscontinuity);
    }

    @Override
    public final void b(long positionUs) {
        sourceReader.b(positionUs);
    }

    @Override
    public final long d() {
        return sourceReader.d();
    }

    @Override
    public final void e() {
        Assertions.c();
        enableCount--;
        if (enableCount == 0) {
            if (sourceReader != null) {
                sourceReader.e();
                sourceReader = null;
            } else {
                // Sets canceled under the same lock the sniffer holds around its open and each
                // read. Once this block exits, the sniffer's next locked step sees the flag and
                // returns instead of touching the source that is closed just below.
                synchronized (rewindableSource) {
                    if (sniffer != null) {
                        sniffer.canceled = true;
                        sniffer = null;
                    }
                }
                try {
                    // Close errors are dropped so that release still reaches the loader and the
                    // context.
                    rewindableSource.a();
                } catch (IOException e) {
                    // Ignored.
                }
            }
            if (loader != null) {
                loader.b();
                loader = null;
            }

            this.context = null;
        }
    }

    /**
     * Sniffs the format of the source stream by checking for the HLS playlist header.
     */
    /* package */ static class FormatSniffer implements Loader.Loadable {

        /**
         * Compared one byte at a time against the stream. Its length, 7, is also how far the
         * wrapping source was made rewindable.
         */
        private static final char[] HLS_HEADER = new char[] {'#', 'E', 'X', 'T', 'M', '3', 'U'};

        private final Uri uri;
        private final String cacheKey;
        private final MMOnceRewindableDataSource dataSource;

        /* package */ volatile boolean canceled;
        /**
         * 0 means failed or not set, 1 means the header did not match, and 2 means all seven
         * header characters matched.
         */
        int sniffResult;

        public FormatSniffer(Uri uri, String cacheKey,
                             MMOnceRewindableDataSource rewindableSource) {
            this.uri = Assertions.a(uri);
            this.cacheKey = cacheKey;
            this.dataSource = Assertions.a(rewindableSource);
        }

        @Override
        public final void b() {
            canceled = true;
        }

        @Override
        public final boolean c() {
            return canceled;
        }

        @Override
        public final void d() throws IOException, InterruptedException {
            // Reading one byte per call lets the sniff stop at the first mismatch, so it never
            // consumes more than the seven rewindable bytes.
            byte[] buffer = new byte[1];
            try {
                int headerIndex = 0;
                synchronized (dataSource) {
                    if (canceled) {
                        return;
                    }
                    dataSource.a(new DataSpec(uri, 0, -1, cacheKey));
                }

                while (headerIndex < FormatSniffer.HLS_HEADER.length) {
                    synchronized (dataSource) {
                        if (canceled) {
                            return;
                        }
                        // A short stream such as "#EX" runs out at index 3. The EOFException
                        // raised here is turned into result 0 and rethrown by the catch below.
                        if (dataSource.a(buffer, 0, 1) != 1) {
                            throw new EOFException("Can not read from data source for format sniffing.");
                        }
                    }

                    // The byte is widened and compared with the char. A stream whose first byte
                    // isn't '#' fails at index 0 and gets result 1 after a single read.
                    if (FormatSniffer.HLS_HEADER[headerIndex++] != buffer[0]) {
                        sniffResult = 1;
                        return;
                    }
                }

                sniffResult = 2;
            } catch (IOException e) {
                // The exception is rethrown so that the loader delivers it to the error callback,
                // which stores it as sniffError.
                sniffResult = 0;
                throw e;
            }
        }

    }

    /**
     * Each callback leaves sniffer null. A canceled load, which the completion callback ignores,
     * is the only exception.
     */
    private class FormatSnifferCallback implements Loader.Callback {

        @Override
        public final void j_() {
            // Closes the source and clears sniffer but sets no error, so a later a(long) with no
            // reader starts a new sniff.
            try {
                rewindableSource.a();
            } catch (IOException e) {
                // Ignored.
            }
            sniffer = null;
        }

        @Override
        public final void a(Loader.Loadable loadable, IOException e) {
            // Stores the load's IOException after closing the source, so from then on a(long)
            // returns false and c() throws it.
            try {
                rewindableSource.a();
            } catch (IOException e1) {
                // Ignored.
            }
            sniffer = null;
            sniffError = e;
        }

        @Override
        public final void a(Loader.Loadable loadable) {
            if (loadable.c()) {
                // Ignore cancelations.
                return;
            }

            switch (((FormatSniffer) loadable).sniffResult) {
                case 0:
                    // c() will rethrow this, because sourceReader stays null.
                    sniffError = new MMUnknowFormatException("Not supported format. In MMAdaptiveSampleSource.");
                    break;
                case 1:
                    // rewind() is called before the same source, which the sniffer has just read,
                    // is handed to the new reader.
                    rewindableSource.rewind();

                    MMAllocator allocator;
                    Mp4Extractor extractor;
                    allocator = new MMAllocator(bufferSegmentSize);
                    extractor = new Mp4Extractor();

                    // For example, 65536 × 160 gives a 10,485,760-byte buffer for the MP4 path.
                    int bufferSize = bufferSegmentSize * bufferSegmentCount;
                    sourceReader = new MMExtractorSampleSource(uri, cacheKey, rewindableSource,
                            allocator, bufferSize, listener,extractor)
                            .a();

                    // The a(long) call that started the sniff returned without reaching any
                    // reader, so the stored position is applied to the new one here.
                    sourceReader.a(positionUs);
                    rewindableSource.awaitRewindReady();
                    break;
                case 2:
                    rewindableSource.rewind();

                    MMAllocator loadControlAllocator = new MMAllocator(bufferSegmentSize);
                    MMDefaultFormatVariantsSelector formatVariantsSelector = new MMDefaultFormatVariantsSelector();
                    DefaultLoadControl loadControl = new DefaultLoadControl(loadControlAllocator);

                    // Cached fragments for this key are removed only when there is a cache and a
                    // non-empty key; the cache itself is not passed to MMHlsSampleSource.
                    if(cache != null && !TextUtils.isEmpty(cacheKey)) {
                        cache.removeAllFragments(cacheKey);
                    }

                    // The HLS source receives the segment size and count separately, plus a
                    // DefaultLoadControl built over its own allocator.
                    sourceReader = new MMHlsSampleSource(context, uri, rewindableSource, looper, bufferSegmentSize, bufferSegmentCount, loadControl,
                            bandwidthMeter, formatVariantsSelector).a();

                    sourceReader.a(positionUs);
                    rewindableSource.awaitRewindReady();
                    break;
                default:
                    break;
            }
            sniffer = null;
        }
    }
}
