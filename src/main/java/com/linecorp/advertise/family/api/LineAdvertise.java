package com.linecorp.advertise.family.api;

import android.app.Application;

import com.linecorp.advertise.family.delivery.client.DeliveryClient;

public class LineAdvertise {
    /**
     * Initializes the SDK.
     *
     * @param context     The application of the caller
     */
    public static void init(Application context, java.lang.String appKey, java.lang.String userCountry, java.lang.String appId, java.lang.String appVersion) {
        // All setup is handed to the delivery client; this class keeps no state of its own.
        DeliveryClient.initialize(context, appKey, userCountry, appId, appVersion);
    }
}
