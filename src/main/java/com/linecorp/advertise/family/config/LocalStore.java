/*
 * Holds a context and its own fresh ServerConfig, plus static platform, SDK version and product
 * code strings.
 */
package com.linecorp.advertise.family.config;

import android.content.Context;

public class LocalStore {
    private static final String platform = "Android";
    private static final String version = "2.0.22.16";
    private static final String productCode = "LFA";
    public final ServerConfig serverConfig;
    /**
     * Public and non-final, so callers can replace the context after construction.
     */
    public Context context;

    public static String getPlatform() {
        return platform;
    }

    public static String getVersion() {
        return version;
    }

    public static String getProductCode() {
        return productCode;
    }

    public LocalStore(Context context) {
        this.context = context;
        serverConfig = new ServerConfig();
    }
}
