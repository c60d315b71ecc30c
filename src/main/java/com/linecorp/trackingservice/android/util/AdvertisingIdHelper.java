/*
 * Looks up the advertising id through the Play services client and copies the id and the
 * limit-ad-tracking flag into a small value object. Any exception from the lookup passes to the
 * caller.
 */
package com.linecorp.trackingservice.android.util;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the advertising id through Google Play services. Blocking: call it off the main thread.
 */
public class AdvertisingIdHelper {
    public static AdvertisingInfo getAdvertisingInfo(Context context) throws Exception {
        AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
        // If the client returns no info, the result is null rather than an empty object.
        if (info == null) {
            return null;
        }
        return new AdvertisingInfo(info.getId(), info.isLimitAdTrackingEnabled());
    }

    public static class AdvertisingInfo {
        public final String id;
        public final boolean limitAdTracking;

        AdvertisingInfo(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }
    }
}
