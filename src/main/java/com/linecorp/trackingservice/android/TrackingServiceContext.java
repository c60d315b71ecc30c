/*
 * Single shared holder for identity and session state, created eagerly in a static block and
 * reached through getInstance. initialize fills the device, client and service ids and the device
 * info, and isInitialized reports whether all four are present. Session id, session and start
 * times and the identifier info are changed later by lifecycle and user calls. The fields are
 * public and have no synchronization.
 */
package com.linecorp.trackingservice.android;

import com.linecorp.trackingservice.android.model.DeviceInfo;
import com.linecorp.trackingservice.android.model.IdentifierInfo;
import com.linecorp.trackingservice.android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * TrackingService project android<br>
 * File: TrackingServiceContext.java
 */
public class TrackingServiceContext {
    final static String TAG = "TrackingServiceContext";
    /**
     * initialize rejects longer service ids, so 30 characters pass and 31 do not.
     */
    public final static int SERVICE_ID_MAX_LENGTH = 30;

    private final static TrackingServiceContext INSTANCE;

    static {
        INSTANCE = new TrackingServiceContext();
    }

    public String deviceId;
    public String clientId;
    public String serviceId;
    public long sessionTime = 0;
    public long startTime = 0;
    public String sessionId;
    public DeviceInfo deviceInfo;
    public final IdentifierInfo identifierInfo = new IdentifierInfo();

    private TrackingServiceContext() {
    }


    public static TrackingServiceContext getInstance() {
        return INSTANCE;
    }

    public final boolean isInitialized() {
        // Session values and identifiers are not part of this check.
        return deviceId != null && clientId != null && serviceId != null && deviceInfo != null;
    }

    /**
     * Prints each entry as a padded key and value at debug level; a null deviceInfo throws before
     * the header and is swallowed, so nothing is printed then.
     */
    public final void logInfo() {
        try {
            Map<String, String> infoMap = new LinkedHashMap<>();
            infoMap.put("deviceId", this.deviceId);
            infoMap.put("clientId", this.clientId);
            infoMap.put("serviceId", this.serviceId);
            infoMap.put("startTime", String.valueOf(this.startTime));
            infoMap.put("sessionTime", String.valueOf(this.sessionTime));
            infoMap.putAll(this.deviceInfo.toMap());
            infoMap.putAll(this.identifierInfo.toMap());

            Log.debug(TAG, "----------- TrackingService Info -----------");

            for (Map.Entry<String, String> entry : infoMap.entrySet()) {
                Log.debug(TAG, String.format("%-15s : %s", entry.getKey(), entry.getValue()));
            }
        } catch (Exception e) {
            // ignore
        }

    }
}
