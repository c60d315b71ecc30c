/*
 * Holds video autoplay and interval settings read from a config JSON object, defaulting each
 * missing value.
 */
package com.linecorp.advertise.family.delivery.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigTableInfo implements Serializable {
    public VideoAutoPlayConfig autoPlayConfig;
    public int exposeRate;
    private Long reusable;
    public Long minInterval;

    public ConfigTableInfo(JSONObject json) throws JSONException {
        // Missing or unrecognized codes both become WIFI_AND_MOBILE, e.g. 2 maps to it through
        // fromValue.
        this.autoPlayConfig = VideoAutoPlayConfig.fromValue(json.optInt("videoAutoPlayConfig", VideoAutoPlayConfig.WIFI_AND_MOBILE.value));
        // Clamped to 0..100 with a default of 50: 150 becomes 100 and -5 becomes 0.
        this.exposeRate = Math.max(0, Math.min(100, json.optInt("videoAutoPlayExposeRate", 50)));
        this.reusable = json.optLong("reusable", 0);
        this.minInterval = json.optLong("minInterval", -1);
    }

    @Override
    public String toString() {
        return "ConfigTableInfo{videoAutoPlayConfig='" + autoPlayConfig + "', videoAutoPlayExposeRate='" + exposeRate + "', minInterval='" + minInterval + "'}";
    }
}
