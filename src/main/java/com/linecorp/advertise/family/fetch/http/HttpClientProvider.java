/*
 * Lazily creates a single DefaultHttpClient and returns that same instance on every later call.
 */
package com.linecorp.advertise.family.fetch.http;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The one client that HttpFetcher shares for https requests.
 */
public class HttpClientProvider {
    static final boolean $assertionsOff = !HttpClientProvider.class.desiredAssertionStatus();

    private static HttpClient httpsClient;

    /**
     * Synchronized, so that two first calls racing each other cannot each create a client.
     */
    static synchronized HttpClient getHttpsClient() {
        if (httpsClient == null) {
            httpsClient = new DefaultHttpClient();
        }
        return httpsClient;
    }
}
