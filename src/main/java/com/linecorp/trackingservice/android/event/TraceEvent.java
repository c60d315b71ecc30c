/*
 * Trace event with an empty eventName and no parameters. It is numbered by its own counter, so its
 * seq values run independently of events using Event's shared counter.
 */
package com.linecorp.trackingservice.android.event;

import com.linecorp.trackingservice.android.TrackingServiceContext;

import java.util.concurrent.atomic.AtomicInteger;

public class TraceEvent extends LogBaseEvent {
    private static final Type type = Type.TRACE;
    private static final AtomicInteger sequenceCounter = new AtomicInteger();

    protected TraceEvent() {
        super(type, TrackingServiceContext.getInstance(), null, null);
    }

    @Override
    protected final AtomicInteger getSequenceCounter() {
        return sequenceCounter;
    }
}
