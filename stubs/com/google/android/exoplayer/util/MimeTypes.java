// Stand-in for ExoPlayer r1 (com.google.android.exoplayer, not served; only 2.x is): the members
// that com.linecorp.multimedia calls or implements, by the (minified) names it uses them.
package com.google.android.exoplayer.util;

public final class MimeTypes {
    /** Whether the MIME type is a video one. */
    public static boolean b(String mimeType) {
        return mimeType != null && mimeType.startsWith("video/");
    }
}
