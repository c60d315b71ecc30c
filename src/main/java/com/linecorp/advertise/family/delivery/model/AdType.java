/*
 * Ad type codes; fromString matches names ignoring case, so "vd" gives VD, and returns IM for null
 * or unknown input.
 */
package com.linecorp.advertise.family.delivery.model;

public enum AdType {
    IM, VD, FE, EX, TA;

    public static AdType fromString(String str) {
        if (str != null) {
            for (AdType adType : AdType.values()) {
                if (adType.name().equalsIgnoreCase(str)) {
                    return adType;
                }
            }
        }
        return IM;
    }
}
