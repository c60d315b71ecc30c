/*
 * Holds an AnalyticsApi made through LineManga.createApi and a Context. sendBookNumForAnalytics
 * runs the AppConfig feature check and catches its errors.
 */
package jp.quatenex.linemanga.android.api.sender;

import android.content.Context;

import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.api.AnalyticsApi;
import jp.quatenex.linemanga.android.setting.AppConfig;

public class AnalyticsApiSender {


    /**
     * A new API instance is created for each sender as it is constructed.
     */
    private AnalyticsApi mAnalyticsApi = LineManga.createApi(AnalyticsApi.class);
    private Context mContext;

    public AnalyticsApiSender(final Context context) {
        mContext = context;
    }

    public void sendBookNumForAnalytics() {
        try {
            AppConfig.isFeatureEnabled();
        } catch (Exception e) {
            // Any exception from the feature check is caught; its stack trace is printed only when
            // AppConfig.debugEnabled is set.
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
        }
    }
}
