package com.linecorp.advertise.family.util;

/**
 * A hook point that LineAdView calls when it takes new content; it does nothing.
 */
public class NoOpHooks {

    public static void noOpStart() {
    }
}
