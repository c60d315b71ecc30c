/*
 * Sends Google Analytics screen-view hits tagged with the user's paying status and purchased
 * genres, both read from preferences. Errors never reach callers and are printed only in debug
 * builds.
 */
package jp.quatenex.linemanga.android.utils;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.TreeSet;

import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.setting.AppConfig;

public class AnalyticsUtils {
    /**
     * Looks up the screen name from a string resource and delegates to sendScreenView; a bad
     * resource id is swallowed like any other error.
     */
    public static void sendScreenViewById(Context context, int resId) {
        if (context != null) {
            try {
                Resources resources = context.getResources();
                String screenName = resources.getString(resId);
                sendScreenView(context, screenName);
            } catch (Exception e) {
                if (AppConfig.DEBUG) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void sendScreenView(Context context, String screenName) {
        if (context != null && !TextUtils.isEmpty(screenName)) {
            try {
                PrefUtils prefUtils = PrefUtils.getInstance(context);
                // Custom dimension 1 is always set: "PayUser" when the PAY_USER flag is true, and
                // "NonPayUser" otherwise, including when the flag was never stored.
                String payUser = prefUtils.preferences.getBoolean("PAY_USER", false) ? "PayUser" : "NonPayUser";
                String purchasedSeries = null;
                // The TreeSet keeps names sorted, so {"b","a"} is sent as dimension 2 "a,b"; an
                // empty set leaves dimension 2 unset.
                TreeSet<String> purchasedSeriesSet = prefUtils.getGenreDimensionSet();
                if (purchasedSeriesSet.size() > 0) {
                    purchasedSeries = TextUtils.join(",", purchasedSeriesSet);
                }
                Tracker t = LineManga.getTracker();
                t.setScreenName(screenName);
                HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
                builder.setCustomDimension(1, payUser);
                if (!TextUtils.isEmpty(purchasedSeries)) {
                    builder.setCustomDimension(2, purchasedSeries);
                }
                t.send(builder.build());
            } catch (Exception e) {
                if (AppConfig.DEBUG) {
                    e.printStackTrace();
                }
            }
        }
    }
}
