// Stand-in for ExoPlayer r1 (com.google.android.exoplayer, not served; only 2.x is): the members
// that com.linecorp.multimedia calls or implements, by the (minified) names it uses them.
package com.google.android.exoplayer;

import java.io.IOException;

public interface SampleSource {
    /** Registers a user and returns the reader. */
    SampleSourceReader a();

    interface SampleSourceReader {
        /** Prepares at a position; true once the tracks are known. */
        boolean a(long positionUs);

        int b();

        TrackInfo a(int track);

        void a(int track, long positionUs);

        void b(int track);

        void c() throws IOException;

        boolean b(int track, long positionUs);

        int a(int track, long positionUs, MediaFormatHolder formatHolder, SampleHolder sampleHolder, boolean onlyReadDiscontinuity);

        void b(long positionUs);

        long d();

        void e();
    }
}
