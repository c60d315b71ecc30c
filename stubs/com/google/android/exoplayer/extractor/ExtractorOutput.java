// Stand-in for ExoPlayer r1 (com.google.android.exoplayer, not served; only 2.x is): the members
// that com.linecorp.multimedia calls or implements, by the (minified) names it uses them.
package com.google.android.exoplayer.extractor;

import com.google.android.exoplayer.drm.DrmInitData;

public interface ExtractorOutput {
    TrackOutput c(int trackId);

    void a(DrmInitData drmInitData);

    void a(SeekMap seekMap);

    /** All tracks are known. */
    void f();
}
