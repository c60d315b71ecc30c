// Stand-in for ExoPlayer r1 (com.google.android.exoplayer, not served; only 2.x is): the members
// that com.linecorp.multimedia calls or implements, by the (minified) names it uses them.
package com.google.android.exoplayer.upstream;

import java.io.IOException;

public interface DataSource {
    /** Opens; returns the length, -1 when unknown. */
    long a(DataSpec dataSpec) throws IOException;

    /** Reads; -1 at the end. */
    int a(byte[] buffer, int offset, int readLength) throws IOException;

    /** Closes. */
    void a() throws IOException;
}
