/*
 * Holds one stored or pending record as a JSON string, with a creation time and a database id
 * where -1 means not yet persisted. Logger turns serialized LogEntry bytes into an Entry through
 * fromBytes, and toJsonArray later parses the stored strings back into one array for upload,
 * marking bad ones ignored. Both factories cap the data at 102400: bytes in fromBytes, characters
 * in create.
 */
package com.linecorp.trackingservice.android.model;

import com.linecorp.trackingservice.android.util.Log;

import java.nio.charset.Charset;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Entry {

    private static final String TAG = "TrackingService." + Entry.class.getSimpleName();
    public static final Charset charset = Charset.forName("utf-8");

    public volatile long dbId;
    public final long timestamp;
    public final String data;

    /**
     * Set by toJsonArray when the data is not a non-empty JSON object; such entries are skipped on
     * every later call.
     */
    public volatile boolean ignored = false;

    private Entry(long timestamp, String data, long dbId) {
        this.dbId = dbId;
        this.data = data;
        this.timestamp = timestamp;
    }

    public final boolean isPersisted() {
        return dbId > -1;
    }

    // JSONObject(JSON String) - > JSONArray
    public static JSONArray toJsonArray(List<Entry> entries) {
        // Data that parses to an empty object, such as {}, is marked ignored just like data that
        // fails to parse; neither stops the loop.
        JSONArray requestArray = new JSONArray();

        for (Entry entry : entries) {
            if (entry.ignored) {
                continue;
            }
            String data = entry.data;

            JSONObject eventObject;
            try {
                eventObject = new JSONObject(data);
                if (eventObject.length() > 0) {
                    requestArray.put(eventObject);
                } else {
                    entry.ignored = true;
                    Log.error(TAG, "entry object is invalid.");
                }
            } catch (Exception e) {
                entry.ignored = true;
                Log.error(TAG, "invalid bytes of event received. ignore it.", e);
                continue;
            }
        }

        Log.debug(TAG, "toJSONArray : " + requestArray.length());

        return requestArray;
    }

    public static Entry fromBytes(byte[] bytes) {
        if (bytes == null) {
            Log.debug(TAG, "bytes is null.");
            return null;
        }

        if (bytes.length > 102400) {
            Log.debug(TAG, "bytes is too long.");
            return null;
        }

        // The data is decoded as UTF-8 and stamped with the current time, not the timestamp inside
        // the JSON.
        return create(System.currentTimeMillis(), new String(bytes, charset), -1);
    }

    public static Entry create(long timestamp, String data, long dbId) {
        // Null data throws NullPointerException here rather than returning null.
        if (data.isEmpty()) {
            Log.debug(TAG, "data is empty.");
            return null;
        }

        // Counts UTF-16 chars, which never exceed the UTF-8 byte count, so a string that passed
        // the byte check in fromBytes also passes this one.
        if (data.length() > 102400) {
            Log.debug(TAG, "bytes is too long.");
            return null;
        }

        return new Entry(timestamp, data, dbId);
    }
}
