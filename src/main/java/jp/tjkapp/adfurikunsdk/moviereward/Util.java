/*
 * Static helpers: a view holder built from a size, the manifest meta-data bundle, the default
 * locale's country, whole-text regex matching and posting work to the main thread.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Helpers of the SDK.
 */
class Util {

    /**
     * The activity is not used; only width and height reach the holder.
     */
    static AdfurikunViewHolder createViewHolder(Activity activity, int width, int height) {
        return new AdfurikunViewHolder(width, height);
    }

    /** The app's meta-data from its manifest, or null. */
    static Bundle getBundle(Context context) {
        try {
            // metaData is itself null when the manifest declares no meta-data, so callers must
            // handle null from either path.
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    static String getCurrentCountryCode() {
        return Locale.getDefault().getCountry();
    }

    /** Whether the whole text matches the regular expression. */
    static boolean matchesPattern(String text, String regex) {
        // Pattern.matches compiles the regex on each call and needs the entire text to match, so
        // "ab" against "a" is false.
        return Pattern.matches(regex, text);
    }

    static void runOnUiThread(Runnable task) {
        // The task is posted, not run, so even when called on the main thread it runs later, after
        // the current message.
        new Handler(Looper.getMainLooper()).post(task);
    }
}
