// Stand-in for ExoPlayer r1 (com.google.android.exoplayer, not served; only 2.x is): the members
// that com.linecorp.multimedia calls or implements, by the (minified) names it uses them.
package com.google.android.exoplayer.hls;

/** A playlist read from a URL. */
public class HlsPlaylist {
    public final String baseUri;

    public HlsPlaylist(String baseUri) {
        this.baseUri = baseUri;
    }
}
