/*
 * Both methods connect the shared LineAdsSdk instance with the app keys and a country code, then
 * act from the connect callback. One requests an install; the other opens the offerwall for
 * AppConfig's offerwall user id.
 */
package jp.quatenex.linemanga.android.utils;

import android.content.Context;

import com.linecorp.ads.sdk.android.LineAdsSdk;

import jp.quatenex.linemanga.android.setting.AppConfig;

public class LineAdsUtil {

    public static void connectForInstall(Context context, String countryCode) {
        final LineAdsSdk instance = LineAdsSdk.getInstance();
        instance.requestConnect(context, "YOUR_LINE_ADS_APP_KEY", "YOUR_LINE_ADS_SECRET_KEY", countryCode, new Runnable() {
            @Override
            public void run() {
                instance.requestInstall();
            }
        });
    }

    public static void connectForOfferwall(Context context, String countryCode) {
        final LineAdsSdk instance = LineAdsSdk.getInstance();
        instance.requestConnect(context, "YOUR_LINE_ADS_APP_KEY", "YOUR_LINE_ADS_SECRET_KEY", countryCode, new Runnable() {
            @Override
            public void run() {
                // The user id is read when the callback runs, not when the connect is requested.
                instance.openOfferwall(AppConfig.getOfferwallUserId(), 1);
            }
        });
    }
}
