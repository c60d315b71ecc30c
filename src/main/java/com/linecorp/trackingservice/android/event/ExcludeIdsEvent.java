/*
 * Serializes an event that carries a session ID in place of the session time and identifier
 * fields, numbered by a counter of its own. Its toBytes follows the base order but adds only the
 * device simple-map fields, then "pName" from the device info. The payload is the base log payload
 * with an empty eventName, because the constructor passes no name or params.
 */
package com.linecorp.trackingservice.android.event;

import com.linecorp.trackingservice.android.TrackingServiceContext;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class ExcludeIdsEvent extends LogBaseEvent {
    private static final Type type = Type.EXCLUDE_IDS;
    /**
     * Separate from Event's counter, so seq values here start at 1 independently of other event
     * types.
     */
    private static final AtomicInteger sequenceCounter = new AtomicInteger();

    public String sessionId;

    protected ExcludeIdsEvent() {
        super(type, TrackingServiceContext.getInstance(), null, null);
    }

    @Override
    protected final AtomicInteger getSequenceCounter() {
        return sequenceCounter;
    }

    @Override
    public final synchronized byte[] toBytes() {
        JSONObject json;
        boolean incremented = false;
        try {
            json = buildPayload();
            json.put("type", type.code);
            json.put("timestamp", timestamp);
            json.put("startTime", startTime);
            // A null sessionId leaves the key out, because org.json's put removes a key when given
            // null.
            json.put("sessionId", sessionId);

            Map<String, String> map = deviceInfo.toSimpleMap();
            for (Map.Entry<String, String> entry : map.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }

            if (sequence < 0) {
                sequence = getSequenceCounter().incrementAndGet();
                incremented = true;
            }

            json.put("seq", sequence);
            json.put("pName", deviceInfo.platformName);
        } catch (JSONException e) {
            if (incremented) {
                getSequenceCounter().decrementAndGet();
            }
            return null;
        }

        return json.toString().getBytes(UTF8);
    }
}
