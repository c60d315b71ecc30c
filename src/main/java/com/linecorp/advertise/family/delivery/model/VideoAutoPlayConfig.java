/*
 * Autoplay network policies with their numeric config codes.
 */
package com.linecorp.advertise.family.delivery.model;

public enum VideoAutoPlayConfig {
    WIFI_AND_MOBILE(3),
    WIFI_ONLY(1),
    OFF(0);

    final int value;

    VideoAutoPlayConfig(int value) {
        this.value = value;
    }

    /**
     * Maps 3, 1 and 0 to their constants and any other code, e.g. 2, to WIFI_AND_MOBILE.
     */
    public static VideoAutoPlayConfig fromValue(int value) {
        for (VideoAutoPlayConfig config : VideoAutoPlayConfig.values()) {
            if (config.value == value) {
                return config;
            }
        }
        return VideoAutoPlayConfig.WIFI_AND_MOBILE;
    }
}
