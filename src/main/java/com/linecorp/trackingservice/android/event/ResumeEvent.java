/*
 * Resume event with an empty payload, so its JSON holds only the common fields that Event.toBytes
 * adds.
 */
package com.linecorp.trackingservice.android.event;

import com.linecorp.trackingservice.android.TrackingServiceContext;

import org.json.JSONException;
import org.json.JSONObject;

public class ResumeEvent extends Event {
    public static final Type type = Type.RESUME;

    public ResumeEvent(final TrackingServiceContext context) {
        super(type, context);
    }

    @Override
    protected final JSONObject buildPayload() throws JSONException {
        return new JSONObject();
    }
}
