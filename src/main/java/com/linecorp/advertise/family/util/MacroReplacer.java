package com.linecorp.advertise.family.util;

import android.net.Uri;

import java.util.Locale;

/**
 * Fills the VAST macros of a tracking URL: [CONTENTPLAYHEAD] with the play position and
 * [ASSETURI] with the media URL.
 */
public class MacroReplacer {

    public static String replaceMacros(int playSeconds, String url, String mediaUrl) {
        if (url == null) {
            return null;
        }
        String playhead = String.format(Locale.ENGLISH, "%02d:%02d:%02d.000",
                playSeconds / 3600, playSeconds / 60 % 60, playSeconds % 60);
        return url.replace("[CONTENTPLAYHEAD]", Uri.encode(playhead))
                .replace("[ASSETURI]", Uri.encode(mediaUrl));
    }
}
