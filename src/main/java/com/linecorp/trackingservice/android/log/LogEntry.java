/*
 * Captures one error report (code, message, location) with its creation time in milliseconds and
 * serializes it as a UTF-8 JSON object; Logger turns those bytes into an Entry for local storage.
 */
package com.linecorp.trackingservice.android.log;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

class LogEntry {

    private final String errorCode;
    private final String message;
    private final String location;
    private final long timestamp;

    public final Charset charset;

    public LogEntry(String errorCode, String message, String location) {
        this.charset = Charset.forName("utf-8");

        this.timestamp = System.currentTimeMillis();
        this.errorCode = errorCode;
        this.message = message;
        this.location = location;
    }

    /**
     * Returns null only if JSONObject rejects a put; the timestamp written is the construction
     * time, not the time of serialization.
     */
    public final byte[] toBytes() {
        JSONObject data;

        try {
            data = new JSONObject();

            data.put("timestamp", this.timestamp);
            data.put("errorCode", this.errorCode);
            data.put("message", this.message);
            data.put("location", this.location);

        } catch (JSONException e) {
            // ignore
            return null;
        }

        return data.toString().getBytes(charset);
    }
}
