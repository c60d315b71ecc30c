// Stand-in for ExoPlayer r1 (com.google.android.exoplayer, not served; only 2.x is): the members
// that com.linecorp.multimedia calls or implements, by the (minified) names it uses them.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.upstream.UriDataSource;

/** The chunks of the selected variants of a playlist. */
public final class HlsChunkSource {
    final UriDataSource dataSource;
    final HlsPlaylist playlist;
    final int[] variantIndices;

    public HlsChunkSource(UriDataSource dataSource, String playlistUrl, HlsPlaylist playlist,
            BandwidthMeter bandwidthMeter, int[] variantIndices) {
        this.dataSource = dataSource;
        this.playlist = playlist;
        this.variantIndices = variantIndices;
    }
}
