/*
 * Parses a JSON settings string into immutable flush and exclusion settings, falling back to
 * defaults for anything missing or malformed. Unparsable or null input becomes an empty object, so
 * every field takes its default: size 1, interval 0, flushing enabled, empty exclude sets. Numeric
 * values outside their ranges are clamped instead of rejected.
 */
package com.linecorp.trackingservice.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * TrackingService project android<br>
 * File: TrackingServiceSettings.java
 */
class TrackingServiceSettings {
    private static final String KEY_TIMESTAMP = "timestamp";
    private static final String KEY_FLUSH     = "flush";
    private static final String KEY_SIZE      = "size";
    private static final String KEY_INTERVAL  = "interval";
    private static final String KEY_ENABLED   = "enabled";
    private static final String KEY_EXCLUDES  = "excludes";
    private static final String KEY_LOG       = "log";
    private static final String KEY_TRACE     = "trace";
    private static final String KEY_X         = "x";

    /**
     * Size is clamped to 1..200 and interval to 0..86400, the product 60 * 60 * 24.
     */
    private static final int SIZE_MIN     = 1;
    private static final int SIZE_MAX     = 200;
    private static final int INTERVAL_MIN = 0;
    private static final int INTERVAL_MAX = 60 * 60 * 24;

    final long timestamp;
    final int flushSize;
    final int flushInterval;
    final boolean flushEnabled;
    final Set<String> excludeLog;
    final Set<String> excludeTrace;
    final Set<String> excludeX;

    public TrackingServiceSettings() {
        this(null);
    }

    public TrackingServiceSettings(String json) {
        JSONObject source;
        try {
            // The no-arg constructor passes null, which, like unparsable text, lands in the catch
            // and leaves an empty object.
            source = new JSONObject(json);
        } catch (Exception e) {
            source = new JSONObject();
        }
        this.timestamp = source.optLong(KEY_TIMESTAMP, 0L);

        JSONObject flush = source.optJSONObject(KEY_FLUSH);
        if (flush == null) {
            flush = new JSONObject();
        }
        // For example size 500 becomes 200, size 0 or -3 becomes 1, and a missing or non-numeric
        // size falls back to 1 through optInt.
        this.flushSize = Math.min(SIZE_MAX, Math.max(SIZE_MIN, flush.optInt(KEY_SIZE, SIZE_MIN)));
        // For example interval -5 becomes 0 and 100000 becomes 86400.
        this.flushInterval = Math.min(INTERVAL_MAX, Math.max(INTERVAL_MIN, flush.optInt(KEY_INTERVAL, INTERVAL_MIN)));
        // Flushing stays enabled unless the JSON sets it to false.
        this.flushEnabled = flush.optBoolean(KEY_ENABLED, true);

        JSONObject excludes = source.optJSONObject(KEY_EXCLUDES);
        if (excludes == null) {
            excludes = new JSONObject();
        }

        // A missing array or a non-array value under these keys gives an empty set.
        this.excludeLog = parseStringSet(excludes.optJSONArray(KEY_LOG));
        this.excludeTrace = parseStringSet(excludes.optJSONArray(KEY_TRACE));
        this.excludeX = parseStringSet(excludes.optJSONArray(KEY_X));
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH,
                "TrackingServiceSettings={ timestamp=%d size=%d, interval=%d, enabled=%s, excludes={log=%s, trace=%s, x=%s}}",
                this.timestamp,
                this.flushSize,
                this.flushInterval,
                Boolean.toString(this.flushEnabled),
                this.excludeLog.toString(),
                this.excludeTrace.toString(),
                this.excludeX.toString()
        );
    }

    /**
     * Elements go through optString, so numbers are kept in string form and duplicates collapse
     * into one entry; the returned set is unmodifiable.
     */
    private static Set<String> parseStringSet(JSONArray jsonArray) {
        try {
            if (jsonArray != null) {
                List<String> list = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    list.add(jsonArray.optString(i));
                }
                return Collections.unmodifiableSet(new HashSet<>(list));
            }
        } catch (Exception e) {
            // ignore
        }

        return Collections.emptySet();
    }
}
