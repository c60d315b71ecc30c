// Stand-in for ExoPlayer r1 (com.google.android.exoplayer, not served; only 2.x is): the members
// that com.linecorp.multimedia calls or implements, by the (minified) names it uses them.
package com.google.android.exoplayer.chunk;

import android.content.Context;

import java.util.List;

public final class VideoFormatSelectorUtil {
    /** The indices of the variants to play: all of them. */
    public static int[] a(Context context, List<?> variants) {
        int[] indices = new int[variants.size()];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = i;
        }
        return indices;
    }
}
