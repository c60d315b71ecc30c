package com.linecorp.advertise.family.config;

public class ServerConfig {

    static String defaultUrl = "https://ad-server.example/lass";

    /**
     * Changing defaultUrl affects only configs created afterwards.
     */
    public String url = defaultUrl;

    public ServerConfig() {
    }
}
