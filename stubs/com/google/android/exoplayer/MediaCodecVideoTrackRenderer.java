// Stand-in for ExoPlayer r1 (com.google.android.exoplayer, not served; only 2.x is): the members
// that com.linecorp.multimedia calls or implements, by the (minified) names it uses them.
package com.google.android.exoplayer;

import android.os.Handler;

public class MediaCodecVideoTrackRenderer extends TrackRenderer {
    /** Video events; a(width, height) tells the size of the decoded video. */
    public interface EventListener {
        void a(int width, int height);
    }

    final SampleSource source;
    final Handler eventHandler;
    final EventListener eventListener;

    public MediaCodecVideoTrackRenderer(SampleSource source, Handler eventHandler, EventListener eventListener) {
        this.source = source;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }
}
