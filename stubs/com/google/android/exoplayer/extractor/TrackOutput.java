// Stand-in for ExoPlayer r1 (com.google.android.exoplayer, not served; only 2.x is): the members
// that com.linecorp.multimedia calls or implements, by the (minified) names it uses them.
package com.google.android.exoplayer.extractor;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.util.ParsableByteArray;

import java.io.IOException;

public interface TrackOutput {
    void a(MediaFormat format);

    /** Takes sample data from the input; -1 at the end. */
    int a(ExtractorInput input, int length, boolean allowEndOfInput) throws IOException, InterruptedException;

    void a(ParsableByteArray data, int length);

    void a(long timeUs, int flags, int size, int offset, byte[] encryptionKey);
}
