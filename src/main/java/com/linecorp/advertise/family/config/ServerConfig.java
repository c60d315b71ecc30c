package com.linecorp.advertise.family.config;

public class ServerConfig {

    // the setting linemanga.ad.url points the ad server elsewhere (no trailing "/")
    static String defaultUrl = System.getProperty("linemanga.ad.url", "https://ad-server.example/lass").replaceAll("/+$", "");

    /**
     * Changing defaultUrl affects only configs created afterwards.
     */
    public String url = defaultUrl;

    public ServerConfig() {
    }
}
