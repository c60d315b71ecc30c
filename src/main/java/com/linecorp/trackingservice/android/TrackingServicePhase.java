/*
 * Deployment phases, each with a lowercase label; the phase selects the server and debug logging.
 */
package com.linecorp.trackingservice.android;

public enum TrackingServicePhase {
    LOCAL("local"),
    ALPHA("alpha"),
    BETA("beta"),
    RC("rc"),
    RELEASE("release");

    final String label;

    TrackingServicePhase(String label) {
        this.label = label;
    }
}
