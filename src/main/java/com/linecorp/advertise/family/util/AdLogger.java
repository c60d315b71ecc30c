package com.linecorp.advertise.family.util;

/**
 * The SDK's debug log, switched off in release builds: callers build their message and call debug(),
 * which writes nothing.
 */
public class AdLogger {

    public static void debug() {
    }
}
