/*
 * Start event whose payload is the full device map. toBytes then writes the common fields over it,
 * so any shared key ends up with the common value.
 */
package com.linecorp.trackingservice.android.event;

import com.linecorp.trackingservice.android.TrackingServiceContext;

import org.json.JSONException;
import org.json.JSONObject;

public class StartEvent extends Event {
    private static final Type type = Type.START;

    public StartEvent(final TrackingServiceContext context) {
        super(type, context);
    }

    @Override
    protected final JSONObject buildPayload() throws JSONException {
        return new JSONObject(deviceInfo.toMap());
    }
}
