/*
 * Picks HLS variants by passing the context and the master playlist's a field to
 * VideoFormatSelectorUtil.a and returning the int array it gives back.
 */
package com.linecorp.multimedia.exocomponents;

import android.content.Context;

import com.google.android.exoplayer.chunk.VideoFormatSelectorUtil;
import com.google.android.exoplayer.hls.HlsMasterPlaylist;

/**
 * Default selector class
 */
public final class MMDefaultFormatVariantsSelector implements MMHlsSampleSource.FormatVariantsSelector {
    @Override
    public final int[] selectVariants(Context context, HlsMasterPlaylist masterPlaylist) throws Exception {
        return VideoFormatSelectorUtil.a(context, masterPlaylist.a);
    }
}
