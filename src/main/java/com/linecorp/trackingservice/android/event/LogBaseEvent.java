/*
 * Adds a normalized event name and optional string parameters to the JSON payload used by log,
 * trace and exclude-ids events. buildPayload is final, so subclasses cannot change this payload.
 */
package com.linecorp.trackingservice.android.event;

import com.linecorp.trackingservice.android.TrackingServiceContext;

import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LogBaseEvent extends Event {
    public final String eventName;
    private final Map<String, String> params;

    protected LogBaseEvent(Type type, final TrackingServiceContext context, String eventName, Map<String, String> params) {
        super(type, context);
        // Null becomes an empty name. Otherwise the name is trimmed and lowercased with a fixed
        // locale, so " Purchase " becomes "purchase" on any device.
        this.eventName = eventName == null ? "" : eventName.trim().toLowerCase(Locale.ENGLISH);
        this.params = params;
    }

    @Override
    protected final JSONObject buildPayload() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("eventName", eventName);
        // eventParams is written only when at least one parameter is present.
        if (params != null && !params.isEmpty()) {
            json.put("eventParams", new JSONObject(params));
        }

        return json;
    }
}
