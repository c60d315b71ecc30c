// Stand-in for the Glossom ads library's utilities (com.glossomadslib, not served): the members
// that the Adfurikun SDK calls, by the (minified) names it uses.
package com.glossomadslib.util;

import android.app.Activity;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class VeltaNexUtils {

    /** Whether the text is null or empty. */
    public static boolean a(String text) {
        return TextUtils.isEmpty(text);
    }

    public static boolean isNotEmpty(String text) {
        return !TextUtils.isEmpty(text);
    }

    /** The MD5 hash of the text, in hex. */
    public static String k(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            return null;
        }
    }

    /** Width and height of the activity's display, in pixels. */
    public static int[] getDisplaySize(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return new int[] {metrics.widthPixels, metrics.heightPixels};
    }
}
