/*
 * Activity event whose payload carries the public activity field. That field is read when toBytes
 * runs, not at construction, and the event is built from the singleton context.
 */
package com.linecorp.trackingservice.android.event;

import com.linecorp.trackingservice.android.TrackingServiceContext;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityEvent extends Event {
    private static final Type type = Type.ACTIVITY;

    public String activity;

    protected ActivityEvent() {
        super(type, TrackingServiceContext.getInstance());
    }

    @Override
    protected final JSONObject buildPayload() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("activity", activity);

        return json;
    }
}
