/*
 * Describes one POST: a target built by joining host and path, a header map and a UTF-8 body. The
 * public constructor encodes string content. compressBody may then replace the body with a
 * compressed copy and add a Content-Encoding header. HttpURLConnectionClient reads the headers,
 * body and timeouts directly.
 */
package com.linecorp.trackingservice.android.network;

import com.linecorp.trackingservice.android.util.CompressionUtils;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class TrackingServiceNetworkRequest {
    public static final Charset charset = Charset.forName("utf-8");

    private final String urlHost;
    private final String urlPath;
    final Map<String, String> headers;
    byte[] body;

    /**
     * Milliseconds, passed straight to HttpURLConnection.
     */
    int connectTimeout = 30000; // 30 second
    int readTimeout = 10000; // 10 second

    private int compressThreshold = 4096;

    @SuppressWarnings("unused")
    private int retryCount = 8;

    /**
     * A supplied header map is stored and changed in place, not copied, so the caller's map gains
     * Content-Type if it lacked one.
     */
    private TrackingServiceNetworkRequest(String urlHost, String urlPath, Map<String, String> headers, byte[] body) {

        if (urlHost == null) {
            throw new NullPointerException("urlHost");
        }

        if (urlPath == null) {
            throw new NullPointerException("urlPath");
        }

        this.urlHost = urlHost;
        this.urlPath = urlPath;

        Map<String, String> headerFields = headers;
        if (headerFields == null) {
            headerFields = new HashMap<String, String>();
        }
        if (!headerFields.containsKey("Content-Type")) {
            headerFields.put("Content-Type", "charset=utf-8");
        }

        this.headers = headerFields;

        this.body = body;
    }

    public TrackingServiceNetworkRequest(String urlHost, String urlPath, Map<String, String> headers, String content) {
        this(urlHost, urlPath, headers, content != null ? content.getBytes(charset) : null);
    }

    public final URL toUrl() {
        try {
            return new URL(buildUrl());
        } catch (Exception e) {
            return null;
        }
    }

    private String buildUrl() {
        // No separator is added, so the path has to begin with a slash when the host does not end
        // with one.
        return urlHost + urlPath;
    }

    public final void compressBody() throws IOException {

        // Bodies under 4096 bytes are sent as they are: a body of 4095 bytes stays plain, one of
        // 4096 is compressed.
        if (body == null || body.length < compressThreshold) {
            return;
        }

        try {
            // If compression throws, body and headers both stay unchanged, because the header is
            // set only after the new body is assigned.
            this.body = CompressionUtils.compress(body);
            this.headers.put("Content-Encoding", "deflate");
        } catch (Exception e) {
            // ignore
            // RuntimeException is also ignored
        }
    }

    @Override
    public String toString() {
        return "HttpRequest{" + "url=" + buildUrl() + ", headerFields=" + headers + ", body.length=" + ((body != null) ? body.length : 0) + '}';
    }
}
