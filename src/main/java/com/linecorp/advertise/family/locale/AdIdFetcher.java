package com.linecorp.advertise.family.locale;

import android.app.Application;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.linecorp.advertise.family.runtime.ThreadPools;

/**
 * Reads the advertising id through Google Play services on the ad id thread, once, when built.
 * Until it is read (or when it can't be) the id is null and tracking counts as not limited.
 */
public class AdIdFetcher {
    volatile String advertisingId;
    volatile boolean limitAdTracking;

    public AdIdFetcher(final Application application, ThreadPools threadPools) {
        threadPools.runOnAdIdThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(application);
                    advertisingId = info.getId();
                    limitAdTracking = info.isLimitAdTrackingEnabled();
                } catch (Exception e) {
                    // no Play services: no id
                }
            }
        });
    }
}
