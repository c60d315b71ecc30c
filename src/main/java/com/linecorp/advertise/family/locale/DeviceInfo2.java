/*
 * Gathers device facts for ad requests from the telephony and connectivity services and from the
 * advertising id that AdIdFetcher reads. The id getters read the fetcher's volatile fields at call
 * time, so they give null and "0" until its background read finishes.
 */
package com.linecorp.advertise.family.locale;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * Device facts sent with each ad request.
 */
public class DeviceInfo2 {
    public final Context context;
    public final TelephonyManager telephonyManager;
    private final AdIdFetcher adIdFetcher;

    public DeviceInfo2(Application application, AdIdFetcher adIdFetcher) {
        this.context = application;
        this.telephonyManager = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
        this.adIdFetcher = adIdFetcher;
    }

    public final String getNetworkCountry() {
        return telephonyManager.getNetworkCountryIso();
    }

    /**
     * 0 without a connection, 1 on Wi-Fi, 2 on any other network.
     */
    public final int getNetworkType() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A missing active network, or one that is not connected, counts as offline and gives 0.
        if (info == null || !info.isConnected()) {
            return 0;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }

    public final String getAdvertisingId() {
        return adIdFetcher.advertisingId;
    }

    /**
     * Sent as a string flag: "1" when tracking is limited, otherwise "0".
     */
    public final String getLimitAdTracking() {
        return adIdFetcher.limitAdTracking ? "1" : "0";
    }

    /** "ja" and "JP" give "ja-JP"; an empty country gives the language alone. */
    public static String languageTag(String language, String country) {
        // TextUtils.isEmpty treats null and "" alike, so a null country also gives the language
        // alone, e.g. "ja".
        return TextUtils.isEmpty(country) ? language : language + "-" + country;
    }

    public static String osVersion() {
        return Build.VERSION.RELEASE;
    }
}
