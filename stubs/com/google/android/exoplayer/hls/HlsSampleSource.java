// Stand-in for ExoPlayer r1 (com.google.android.exoplayer, not served; only 2.x is): the members
// that com.linecorp.multimedia calls or implements, by the (minified) names it uses them.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackInfo;

/** The samples of an HLS stream. The stand-in decodes no segment: it has no tracks. */
public final class HlsSampleSource implements SampleSource, SampleSource.SampleSourceReader {
    final HlsChunkSource chunkSource;

    public HlsSampleSource(HlsChunkSource chunkSource, LoadControl loadControl, int bufferSizeContribution) {
        this.chunkSource = chunkSource;
    }

    @Override
    public SampleSourceReader a() {
        return this;
    }

    @Override
    public boolean a(long positionUs) {
        return true;
    }

    @Override
    public int b() {
        return 0;
    }

    @Override
    public TrackInfo a(int track) {
        throw new IndexOutOfBoundsException("no track " + track);
    }

    @Override
    public void a(int track, long positionUs) {
    }

    @Override
    public void b(int track) {
    }

    @Override
    public void c() {
    }

    @Override
    public boolean b(int track, long positionUs) {
        return false;
    }

    @Override
    public int a(int track, long positionUs, MediaFormatHolder formatHolder, SampleHolder sampleHolder, boolean onlyReadDiscontinuity) {
        return -1;
    }

    @Override
    public void b(long positionUs) {
    }

    @Override
    public long d() {
        return -1;
    }

    @Override
    public void e() {
    }
}
