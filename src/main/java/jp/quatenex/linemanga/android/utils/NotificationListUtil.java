/*
 * Keeps two lists of notification keys in preferences as JSON: one for read notifications and one
 * for notifications the user closed. It shows the latest notification in a bar unless its key is
 * in the closed list. Each mark call loads the stored list through Gson, returns if the key is
 * already present, appends an entry and writes the whole list back through PrefUtils.
 * bindNotificationBar reads the activity's latest notification, and its close button is what adds
 * keys to the closed list.
 */
package jp.quatenex.linemanga.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.LineMangaMainActivity;
import jp.quatenex.linemanga.android.R;
import jp.quatenex.linemanga.android.api.NotificationListResponse;
import jp.quatenex.linemanga.android.fragment.NotificationListFragment;

public class NotificationListUtil {

    /**
     * Entry in either list; key identifies the notification and timestamp is the value the caller
     * passed when marking it.
     */
    public static class NotificationRead {
        public String key;
        public long timestamp;
    }

    /**
     * Gson serializes this by field name, so stored JSON looks like
     * {"reads":[{"key":"k1","timestamp":100}]}. Renaming reads or the entry fields would stop
     * lists already stored from loading.
     */
    public static class NotificationReadList {
        List<NotificationRead> reads;

        public NotificationReadList(List<NotificationRead> reads) {
            this.reads = reads;
        }
    }

    /**
     * Returns null for a missing or empty preference, for JSON that Gson cannot parse, and for
     * JSON that parses to null; callers treat each of these as an empty list.
     */
    private static List<NotificationRead> loadReadList(Context context) {
        SharedPreferences prefs = PrefUtils.getInstance(context).preferences;
        String listJson = prefs.getString("PREF_KEY_NOTIFICATION_READ_LIST", "");
        if (TextUtils.isEmpty(listJson)) {
            return null;
        }

        Gson gson = new Gson();
        NotificationReadList list;
        try {
			list = gson.fromJson(listJson, NotificationReadList.class);
        } catch (Exception e) {
        	return null;
        }
        if (list != null) {
        	return list.reads;
        }
        return null;
    }

    public static void markNotificationRead(Context context, String key, long timestamp) {
        List<NotificationRead> reads = loadReadList(context);
        // Keys already in the list are not added again, so each key appears at most once. If the
        // stored JSON could not be read, reads is null here and the write below replaces it with a
        // list holding only this entry.
        if (isNotificationRead(context, key)) {
            return;
        }

        NotificationRead read = new NotificationRead();
        read.key = key;
        read.timestamp = timestamp;

        if (reads == null) {
            reads = new ArrayList<NotificationRead>();
        }
        reads.add(read);

        NotificationReadList readList = new NotificationReadList(reads);
        String readListJson = new Gson().toJson(readList);
        PrefUtils.getInstance(context).setNotificationReadList(readListJson);
    }

    public static boolean isNotificationRead(Context context, String key) {
        List<NotificationRead> reads = loadReadList(context);
        if (CollectionUtils.isEmpty(reads)) {
            return false;
        }
        for (NotificationRead read : reads) {
            // Entries with an empty key never match, and a null key argument matches no entry.
            if (!TextUtils.isEmpty(read.key) && read.key.equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same rules as loadReadList, but for the closed-bar list, which is stored under its own
     * preference key.
     */
    private static List<NotificationRead> loadIgnoreList(Context context) {
        SharedPreferences prefs = PrefUtils.getInstance(context).preferences;
        String listJson = prefs.getString("PREF_KEY_NOTIFICATION_IGNORE_LIST", "");
        if (TextUtils.isEmpty(listJson)) {
            return null;
        }

        Gson gson = new Gson();
        NotificationReadList list;
        try {
			list = gson.fromJson(listJson, NotificationReadList.class);
        } catch (Exception e) {
        	return null;
        }
        if (list != null) {
        	return list.reads;
        }
        return null;
    }

    public static void markNotificationIgnored(Context context, String key, long timestamp) {
        List<NotificationRead> reads = loadIgnoreList(context);
        if (isNotificationIgnored(context, key)) {
            return;
        }

        NotificationRead read = new NotificationRead();
        read.key = key;
        read.timestamp = timestamp;

        if (reads == null) {
            reads = new ArrayList<NotificationRead>();
        }
        reads.add(read);

        NotificationReadList readList = new NotificationReadList(reads);
        String readListJson = new Gson().toJson(readList);
        PrefUtils.getInstance(context).setNotificationIgnoreList(readListJson);
    }

    /**
     * Matches keys the same way as isNotificationRead, but against the closed-bar list.
     */
    private static boolean isNotificationIgnored(Context context, String key) {
        List<NotificationRead> reads = loadIgnoreList(context);
        if (CollectionUtils.isEmpty(reads)) {
            return false;
        }
        for (NotificationRead read : reads) {
            if (!TextUtils.isEmpty(read.key) && read.key.equals(key)) {
                return true;
            }
        }
        return false;
    }

    public static void bindNotificationBar(final LinearLayout bar, final LineMangaMainActivity activity, final String screen) {
        if (bar == null || activity == null) return;

        // The bar is hidden when the activity has no latest notification. It is also hidden when
        // the user closed this key before, so a closed notification stays hidden on every later
        // bind.
        final NotificationListResponse.Notification notification = activity.latestNotification;
        if (notification == null) {
            bar.setVisibility(View.GONE);
            return;
        }
        final String key = notification.getKey();
        if (isNotificationIgnored(activity, key)) {
            bar.setVisibility(View.GONE);
            return;
        }

        TextView type = (TextView) bar.findViewById(R.id.notification_type);
        TextView text = (TextView) bar.findViewById(R.id.notification_text);
        View close = bar.findViewById(R.id.notification_close);
        type.setText(notification.getTypeText());
        text.setText(notification.getText());
        // Closing tracks the click, clears the activity's latest notification, hides the bar and
        // records the key as closed. The key then keeps the bar hidden even if the same
        // notification becomes the latest again.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LineAnalyticsUtil.ParamBuilder builder = new LineAnalyticsUtil.ParamBuilder();
                builder.setScreen(screen)
                        .setMenu("notice_bar")
                        .setClickTarget("notice_bar_close");
                LineAnalyticsUtil.trackClick(builder.params);

                activity.setLatestNotification(null);
                bar.setVisibility(View.GONE);
                markNotificationIgnored(activity, key, notification.getTimestamp());
            }
        });
        // Tapping the bar opens the notification list but records the key as neither closed nor
        // read, so the same notification can show again on a later bind that finds it as the
        // latest.
        bar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LineAnalyticsUtil.ParamBuilder builder = new LineAnalyticsUtil.ParamBuilder();
                builder.setScreen(screen)
                        .setMenu("notice_bar")
                        .setClickTarget("notice_bar_list");
                LineAnalyticsUtil.trackClick(builder.params);

                activity.setLatestNotification(null);
                bar.setVisibility(View.GONE);
                activity.showFragmentAtView(new NotificationListFragment(), null);
            }
        });

        // The bar is made visible only after its texts and both listeners are set, so a visible
        // bar always has its handlers.
        bar.setVisibility(View.VISIBLE);
    }
}
