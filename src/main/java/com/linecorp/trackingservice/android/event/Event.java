/*
 * Base of every tracking event: it captures the session context at construction and serializes the
 * event to UTF-8 JSON bytes in toBytes. toBytes gets the subclass payload from buildPayload, then
 * adds the type code, times, identifier and device fields, and a sequence number drawn once from
 * getSequenceCounter. Subclasses that override getSequenceCounter number their events separately
 * from the shared counter.
 */
package com.linecorp.trackingservice.android.event;

import com.linecorp.trackingservice.android.TrackingServiceContext;
import com.linecorp.trackingservice.android.model.DeviceInfo;
import com.linecorp.trackingservice.android.model.IdentifierInfo;

import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Event {
    public static final Charset UTF8 = Charset.forName("utf-8");
    /**
     * Shared by every subclass that does not override getSequenceCounter.
     */
    private static final AtomicInteger sequenceCounter = new AtomicInteger();

    public enum Type {
        START("S"),
        RESUME("R"),
        PAUSE("P"),
        ACTIVITY("A"),
        CHANGE_USER("C"),
        LOG("L"),
        TRACE("T"),
        EXCLUDE_IDS("X");

        public final String code;

        Type(String code) {
            this.code = code;
        }
    }

    public final Type type;
    public final long timestamp;
    public final long startTime;
    public final long sessionTime;
    public final IdentifierInfo identifierInfo;
    public final DeviceInfo deviceInfo;

    protected int sequence;

    protected Event(Type type, final TrackingServiceContext context) {
        this.type = type;

        timestamp = System.currentTimeMillis();
        // A context start time of zero or less falls back to this event's own timestamp.
        startTime = context.startTime > 0 ? context.startTime : timestamp;

        sessionTime = context.sessionTime;

        identifierInfo = context.identifierInfo;
        deviceInfo = context.deviceInfo;

        // -1 marks the sequence as not yet assigned; toBytes assigns it.
        sequence = -1;
    }

    protected AtomicInteger getSequenceCounter() {
        return sequenceCounter;
    }

    public synchronized byte[] toBytes() {
        JSONObject json;
        boolean incremented = false;

        try {
            json = buildPayload();
            json.put("type", type.code);
            json.put("timestamp", timestamp);
            json.put("startTime", startTime);
            json.put("sessionTime", sessionTime);

            Map<String, String> map = identifierInfo.toMap();
            // Device entries are added last, so they replace identifier entries with the same key.
            map.putAll(deviceInfo.toSimpleMap());

            for (Map.Entry<String, String> entry : map.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }

            // The sequence is assigned only once, so calling toBytes again reuses the same seq
            // instead of drawing a new number.
            if (sequence < 0) {
                sequence = getSequenceCounter().incrementAndGet();
                incremented = true;
            }

            json.put("seq", sequence);
        } catch (JSONException e) {
            // Give back the sequence number taken by this failed attempt
            if (incremented) {
                getSequenceCounter().decrementAndGet();
            }

            // Callers get null, not an exception, when the JSON cannot be built.
            return null;
        }

        return json.toString().getBytes(UTF8);
    }

    protected abstract JSONObject buildPayload() throws JSONException;
}
