// Stand-in for ExoPlayer r1 (com.google.android.exoplayer, not served; only 2.x is): the members
// that com.linecorp.multimedia calls or implements, by the (minified) names it uses them.
package com.google.android.exoplayer.extractor;

import java.io.IOException;

public interface Extractor {
    /** Whether the input is of this format (peeks only). */
    boolean a(ExtractorInput input) throws IOException, InterruptedException;

    /** Attaches the output. */
    void a(ExtractorOutput output);

    /** Reads some input: 0 to go on, 1 to reopen at seekPosition.a, -1 at the end. */
    int a(ExtractorInput input, PositionHolder seekPosition) throws IOException, InterruptedException;

    /** Starts again from the beginning. */
    void b();
}
