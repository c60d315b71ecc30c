/*
 * Static, process-wide settings derived from the selected phase: the server base URL, the fixed
 * event and error paths, and whether the phase counts as non-release. The phase starts as RELEASE
 * and is volatile, so a value set during initialize is seen by other threads.
 */
package com.linecorp.trackingservice.android;

/**
 * TrackingService project android<br>
 * File: TrackingServiceConfig.java
 */
class TrackingServiceConfig {
    public volatile static TrackingServicePhase phase = TrackingServicePhase.RELEASE;

    public static void setPhase(TrackingServicePhase phase) {
        TrackingServiceConfig.phase = phase;
    }

    public static String getPhaseName() {
        return phase.label;
    }

    /**
     * Only RELEASE counts as release, so RC is non-release here even though it turns debug logging
     * off.
     */
    public static Boolean isNonRelease() {
        return phase != TrackingServicePhase.RELEASE;
    }

    public static String getEventPath() {
        return "/event";
    }

    public static String getErrorPath() {
        return "/error";
    }

    public static String getServerUrl() {
        String serverUrl;
        switch (phase) {
            case LOCAL:
                serverUrl = "http://127.0.0.1:20080";
                break;
            case ALPHA:
                serverUrl = "http://alpha.collector.example";
                break;
            case BETA:
                serverUrl = "https://beta.collector.example";
                break;
            case RC:
                serverUrl = "https://rc.collector.example";
                break;
            default:
                // the setting linemanga.tracking.url points the collector elsewhere (no trailing "/")
                serverUrl = System.getProperty("linemanga.tracking.url", "https://collector.example").replaceAll("/+$", "");
                break;
        }
        return serverUrl;
    }
}
