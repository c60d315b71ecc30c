// Stand-in for ExoPlayer r1 (com.google.android.exoplayer, not served; only 2.x is): the members
// that com.linecorp.multimedia calls or implements, by the (minified) names it uses them.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.upstream.UriLoadable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/** Reads a playlist: with #EXT-X-STREAM-INF lines it is a master playlist of variant URLs. */
public final class HlsPlaylistParser implements UriLoadable.Parser<HlsPlaylist> {
    @Override
    public HlsPlaylist a(String url, InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        List<String> variants = new ArrayList<>();
        boolean master = false;
        boolean variantNext = false;
        for (String line; (line = reader.readLine()) != null; ) {
            line = line.trim();
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                master = variantNext = true;
            } else if (variantNext && !line.isEmpty() && !line.startsWith("#")) {
                variants.add(line);
                variantNext = false;
            }
        }
        return master ? new HlsMasterPlaylist(url, variants) : new HlsPlaylist(url);
    }
}
