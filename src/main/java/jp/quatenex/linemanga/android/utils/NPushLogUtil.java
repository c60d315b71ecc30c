/*
 * Sends push notification analytics: the permission state, a received push, and a push opened from
 * the notification list, each as one tracked event built with LineAnalyticsUtil.ParamBuilder.
 * Every entry point first calls ensureInitialized, so tracking is set up even when no member id is
 * known yet. Each one catches its own exceptions, so logging does not throw into the caller.
 */
package jp.quatenex.linemanga.android.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;

import java.util.Map;

import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.setting.AppConfig;

public class NPushLogUtil {

    public static void logPushPermission(Context context) {
        try {
            ensureInitialized();
            // The result is agree only when the app's push setting and the system notification
            // switch are both on; if either is off it reports disagree.
            boolean isAgree = PrefUtils.getInstance(context).isPushEnabled() && NotificationManagerCompat.from(context).areNotificationsEnabled();
            LineAnalyticsUtil.ParamBuilder builder = new LineAnalyticsUtil.ParamBuilder();
            builder.setScreen("push_permission")
                    .setMenu("push_permission")
                    .put("os", "android")
                    .put("requestAuthorization", isAgree ? "agree" : "disagree");
            LineAnalyticsUtil.trackImpression(builder.params);
        } catch (Exception e) {
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
        }
    }

    public static void logPushSuccess(Context context, Map<String, String> data) {
        if (context == null || data == null) return;
        try {
            ensureInitialized();
            // Keys missing from data simply yield null values for push_id, push_genre and
            // push_text.
            LineAnalyticsUtil.ParamBuilder builder = buildPushParams("push_success",
                    data.get("push_id"),
                    data.get("push_genre"),
                    data.get("message"));

            LineAnalyticsUtil.trackImpression(builder.params);
        } catch (Exception e) {
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
        }
    }

    public static void logPushList(Intent intent) {
        if (intent == null) return;
        try {
            ensureInitialized();
            LineAnalyticsUtil.ParamBuilder builder = buildPushParams("push_list",
                    intent.getStringExtra("push_id"),
                    intent.getStringExtra("push_genre"),
                    intent.getStringExtra("message"));

            builder.setClickTarget("detail")
                    .put("memberid", LineManga.getInstance().memberId == 0 ? "null" : String.valueOf(LineManga.getInstance().memberId));
            LineAnalyticsUtil.trackClick(builder.params);
        } catch (Exception e) {
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the parameters that push events share. menu tells push_success apart from push_list,
     * and timestamp is the current epoch time in milliseconds at build time.
     */
    private static LineAnalyticsUtil.ParamBuilder buildPushParams(String menu, String pushId, String pushGenre, String pushText) {
        LineAnalyticsUtil.ParamBuilder builder = new LineAnalyticsUtil.ParamBuilder();
        builder.setScreen("push")
                .setMenu(menu)
                .put("os", "android")
                .put("os_version", Build.VERSION.RELEASE)
                .put("push_id", pushId)
                .put("push_genre", pushGenre)
                .put("push_text", pushText)
                .put("timestamp", String.valueOf(System.currentTimeMillis()));
        return builder;
    }

    /**
     * A member id of 0 is taken to mean tracking is not yet set up, so initTracking and then
     * syncTrackingToken run before the event is sent. Once the id is nonzero this does nothing.
     */
    private static void ensureInitialized() {
        if (LineManga.getInstance().memberId == 0) {
            LineManga.getInstance().initTracking();
            LineManga.getInstance().syncTrackingToken();
        }
    }
}
