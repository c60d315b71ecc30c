// Stand-in for ExoPlayer r1 (com.google.android.exoplayer, not served; only 2.x is): the members
// that com.linecorp.multimedia calls or implements, by the (minified) names it uses them.
package com.google.android.exoplayer.extractor;

import java.io.IOException;

public interface ExtractorInput {
    /** Skips bytes; EOFException at the end. */
    void a(int length) throws IOException, InterruptedException;

    /** Copies the next bytes without consuming them; EOFException at the end. */
    void c(byte[] target, int offset, int length) throws IOException, InterruptedException;

    /** Forgets what was peeked. */
    void a();

    /** The position in the stream. */
    long b();
}
