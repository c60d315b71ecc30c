/*
 * Log event carrying a caller-supplied name and parameters, numbered by the shared sequence
 * counter in Event.
 */
package com.linecorp.trackingservice.android.event;

import com.linecorp.trackingservice.android.TrackingServiceContext;

import java.util.Map;

public class LogEvent extends LogBaseEvent {
    private static final Type type = Type.LOG;

    public LogEvent(final TrackingServiceContext context, String eventName, Map<String, String> params) {
        super(type, context, eventName, params);
    }
}
