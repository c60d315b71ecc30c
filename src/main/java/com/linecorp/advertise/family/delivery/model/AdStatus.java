/*
 * Ad states, each paired with a string code in value, such as "IM" for Impression.
 */
package com.linecorp.advertise.family.delivery.model;

public enum AdStatus {

    USABLE("USABLE"),
    USED("USED"),
    Impression("IM"),
    ActiveView("AV");

    public final String value;

    AdStatus(String value) {
        this.value = value;
    }
}
