// Stand-in for ExoPlayer r1 (com.google.android.exoplayer, not served; only 2.x is): the members
// that com.linecorp.multimedia calls or implements, by the (minified) names it uses them.
package com.google.android.exoplayer.hls;

import java.util.List;

/** A playlist of variants (their URLs). */
public final class HlsMasterPlaylist extends HlsPlaylist {
    public final List<String> a;

    public HlsMasterPlaylist(String baseUri, List<String> variants) {
        super(baseUri);
        this.a = variants;
    }
}
