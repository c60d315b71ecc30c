// Stand-in for ExoPlayer r1 (com.google.android.exoplayer, not served; only 2.x is): the members
// that com.linecorp.multimedia calls or implements, by the (minified) names it uses them.
package com.google.android.exoplayer.extractor.mp4;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.extractor.Extractor;
import com.google.android.exoplayer.extractor.ExtractorInput;
import com.google.android.exoplayer.extractor.ExtractorOutput;
import com.google.android.exoplayer.extractor.PositionHolder;
import com.google.android.exoplayer.extractor.TrackOutput;

import java.io.IOException;

/** Recognises an MP4 file by its "ftyp" box and hands its bytes to one video track. */
public final class Mp4Extractor implements Extractor {
    private TrackOutput track;

    @Override
    public boolean a(ExtractorInput input) throws IOException, InterruptedException {
        byte[] header = new byte[8];
        input.c(header, 0, 8);
        return header[4] == 'f' && header[5] == 't' && header[6] == 'y' && header[7] == 'p';
    }

    @Override
    public void a(ExtractorOutput output) {
        track = output.c(0);
        track.a(new MediaFormat("video/mp4"));
        output.f();
    }

    @Override
    public int a(ExtractorInput input, PositionHolder seekPosition) throws IOException, InterruptedException {
        return track.a(input, 64 * 1024, true) == -1 ? -1 : 0;
    }

    @Override
    public void b() {
    }
}
