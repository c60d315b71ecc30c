// Stand-in for ExoPlayer r1 (com.google.android.exoplayer, not served; only 2.x is): the members
// that com.linecorp.multimedia calls or implements, by the (minified) names it uses them.
package com.google.android.exoplayer.util;

import android.os.Looper;

public final class Assertions {
    /** Checks that the caller runs on a thread with a looper. */
    public static void a() {
        if (Looper.myLooper() == null) {
            throw new IllegalStateException("Not on a looper thread");
        }
    }

    /** Checks that the caller runs on the main thread. */
    public static void c() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Not on the main thread");
        }
    }

    public static <T> T a(T reference) {
        return checkNotNull(reference);
    }

    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
