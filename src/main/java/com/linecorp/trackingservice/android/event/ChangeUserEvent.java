/*
 * Change-user event with an empty payload. Its JSON holds only the type code, times, identifier
 * and device fields and the sequence number that Event.toBytes adds.
 */
package com.linecorp.trackingservice.android.event;

import com.linecorp.trackingservice.android.TrackingServiceContext;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeUserEvent extends Event {
    private static final Type type = Type.CHANGE_USER;

    public ChangeUserEvent(final TrackingServiceContext context) {
        super(type, context);
    }

    @Override
    protected final JSONObject buildPayload() throws JSONException {
        return new JSONObject();
    }
}
