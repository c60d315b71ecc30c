/*
 * Ad delivery errors with a fixed message; load failure is the only one.
 */
package com.linecorp.advertise.family.delivery.model;

public enum AdError {
    AD_LOAD_FAIL("Failed to load ads.");

    private final String message;
    AdError(String message) {
        this.message = message;
    }
}
