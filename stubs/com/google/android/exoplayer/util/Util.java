// Stand-in for ExoPlayer r1 (com.google.android.exoplayer, not served; only 2.x is): the members
// that com.linecorp.multimedia calls or implements, by the (minified) names it uses them.
package com.google.android.exoplayer.util;

public final class Util {
    /** Division rounded up. */
    public static int a(int numerator, int denominator) {
        return (numerator + denominator - 1) / denominator;
    }
}
