/*
 * Opens the mission event web dialog from the app-wide mission event data held on LineManga, and
 * turns in-app analytics links from that page into tracking calls. showMissionEventWithFocus shows
 * the main page at once and replaces any dialog this class showed before. showMissionEventPopup
 * schedules the popup page after a delay and gives way to a dialog that is already showing. Both
 * share the single static dialog reference, and both return false rather than throwing when data
 * is missing or a call fails. handleAnalyticsUri is separate: it parses a link and forwards its
 * query pairs as click or impression parameters.
 */
package jp.quatenex.linemanga.android.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.api.BootstrapApi;
import jp.quatenex.linemanga.android.dialog.MissionEventDialog;
import jp.quatenex.linemanga.android.setting.AppConfig;

public class MissionEventUtils {

    /**
     * Last dialog shown by either show method; it lets the next call remove that dialog, or lets
     * the popup skip showing a second one.
     */
    private static MissionEventDialog missionEventDialog;

    public static boolean showMissionEvent(FragmentManager fm) {
        return showMissionEventWithFocus(fm, null);
    }

    public static boolean showMissionEventWithFocus(FragmentManager fm, String focusEventId) {
        if (fm == null) return false;
        try {
            final BootstrapApi.BootstrapResponse.Result.MissionEvent2 missionEvent = LineManga.getInstance().missionEvent;
            if (missionEvent != null && !TextUtils.isEmpty(missionEvent.getUrl())) {
                Uri uri = Uri.parse(missionEvent.getUrl());
                if (!TextUtils.isEmpty(focusEventId)) {
                    // A given event id is added as focus_event_id, so focus "42" turns a URL
                    // ending in /m into /m?focus_event_id=42; with no id the URL is used
                    // unchanged.
                    uri = uri.buildUpon().appendQueryParameter("focus_event_id", focusEventId).build();
                }
                try{
                    // The old dialog is removed synchronously before the new one is created, so
                    // only one mission dialog is attached. Failures here are ignored so that the
                    // new dialog still shows.
                    if (missionEventDialog != null && missionEventDialog.isAdded()) {
                        fm.beginTransaction().remove(missionEventDialog).commitNowAllowingStateLoss();
                    }
                } catch (Exception ignore) {}
                missionEventDialog = MissionEventDialog.newInstance(uri.toString());
                missionEventDialog.show(fm, null);
                // true means a dialog was shown; false comes from a null manager, a missing event
                // or URL, or any exception.
                return true;
            }
        } catch (Exception e) {
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static boolean showMissionEventPopup(final FragmentManager fm) {
        if (fm == null) return false;
        try {
            final BootstrapApi.BootstrapResponse.Result.MissionEvent2 missionEvent = LineManga.getInstance().missionEvent;
            if (missionEvent != null && !TextUtils.isEmpty(missionEvent.getPopupUrl()) && missionEvent.isShowPopup()) {
                // The dialog appears 1500 ms later on the looper of the calling thread; the method
                // returns true once this is posted, not once the dialog is shown.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Checked when the task runs, not when it is posted, so a dialog opened
                        // during the delay keeps the popup from stacking on top of it.
                        if (missionEventDialog != null && missionEventDialog.isAdded()) {
                            return;
                        }
                        try {
                            missionEventDialog = MissionEventDialog.newInstance(missionEvent.getPopupUrl(), true);
                            missionEventDialog.show(fm, null);
                        } catch (Exception e) {
                            if (AppConfig.debugEnabled) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, 1500);
                return true;
            }
        } catch (Exception e) {
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static boolean handleAnalyticsUri(Context context, String url) {
        if (!TextUtils.isEmpty(url) && context != null) {
            try {
                Uri uri = Uri.parse(url);
                if (uri == null) return false;
                // The link must use the app scheme, host mission_event2 and a first path segment
                // of analytics. For path /analytics, split gives an empty string and then
                // analytics at index 1. An empty path makes that index throw, which the catch
                // below turns into false.
                if (context.getString(R.string.scheme).equals(uri.getScheme()) &&
                        "mission_event2".equals(uri.getHost()) &&
                        uri.getPath() != null && "analytics".equals(uri.getPath().split("/")[1]) &&
                        uri.getQuery() != null) {
                    boolean typeClick = false;
                    // Pairs are split on the raw encoded query and each key and value is decoded
                    // afterwards, so an encoded & or = inside a value stays part of that value.
                    // For type=click&item=a%20b the loop sets typeClick and puts item="a b". A
                    // pair without = makes substring throw, and the link then yields false with
                    // nothing tracked.
                    String[] keyValueList = uri.getEncodedQuery().split("&");
                    LineAnalyticsUtil.ParamBuilder paramBuilder = new LineAnalyticsUtil.ParamBuilder();
                    for (String keyValue : keyValueList) {
                        int equals = keyValue.indexOf("=");
                        String key = Uri.decode(keyValue.substring(0, equals));
                        String value = Uri.decode(keyValue.substring(equals+1));
                        // type only chooses click versus impression and is never forwarded; any
                        // other type, or none, gives an impression. Pairs with an empty key are
                        // dropped.
                        if ("type".equals(key)) {
                            typeClick = "click".equals(value);
                        } else if (!TextUtils.isEmpty(key)) {
                            paramBuilder.put(key, value);
                        }
                    }
                    if (typeClick) {
                        LineAnalyticsUtil.trackClick(paramBuilder.params);
                    } else {
                        LineAnalyticsUtil.trackImpression(paramBuilder.params);
                    }
                    return true;
                }
            } catch (Exception e) {
                if (AppConfig.debugEnabled) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }
}
