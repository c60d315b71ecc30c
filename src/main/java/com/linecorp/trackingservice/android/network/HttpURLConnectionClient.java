/*
 * Sends a request as a single POST over HttpURLConnection and folds every outcome into a
 * TrackingServiceNetworkResponse. send applies the request's timeouts and headers, streams the
 * body with a fixed length, then collects the status, headers and body text. Any exception along
 * the way is caught and returned as an exception response instead of being thrown, and the streams
 * and connection are closed in finally.
 */
package com.linecorp.trackingservice.android.network;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpURLConnectionClient implements TrackingServiceNetworkClient {

    public HttpURLConnectionClient() {
    }

    @Override
    public final TrackingServiceNetworkResponse send(TrackingServiceNetworkRequest request) throws Exception {

        URL url;
        HttpURLConnection connection = null;

        OutputStream out = null;
        InputStream in = null;

        Map<String, String> headers;
        String responseBody;
        int statusCode;
        Exception exception;
        try {
            // toUrl returns null for a malformed URL, which makes openConnection throw and yields
            // an exception response.
            url = request.toUrl();
            connection = (HttpURLConnection) url.openConnection();

            connection.setConnectTimeout(request.connectTimeout);
            connection.setReadTimeout(request.readTimeout);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");

            // set header fields
            Map<String, String> headerFields = request.headers;
            for (String filed : headerFields.keySet()) {
                connection.setRequestProperty(filed, headerFields.get(filed));
            }

            byte[] bytes = request.body;
            // Fixed-length mode streams the body instead of buffering it all first; a null body
            // throws here and is reported the same way.
            connection.setFixedLengthStreamingMode(bytes.length);

            out = connection.getOutputStream();
            out.write(bytes);
            out.flush();

            statusCode = connection.getResponseCode();

            headers = new HashMap<String, String>();
            Map<String, List<String>> headersField = connection.getHeaderFields();
            for (Map.Entry<String, List<String>> entry : headersField.entrySet()) {
                // Each value list is flattened with List.toString, so two values give "[a, b]";
                // the status line arrives under a null key, which HashMap accepts.
                headers.put(entry.getKey(), entry.getValue().toString());
            }

            in = new BufferedInputStream(connection.getInputStream());
            // For status codes of 400 and above getInputStream throws, so those replies become
            // exception responses and their status code and body are not kept.
            responseBody = readStream(in);
            exception = null;
        } catch (Exception e) {
            headers = null;
            responseBody = null;
            statusCode = 0;
            exception = e;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            if (connection != null) {
                try {
                    // ignore all exceptions
                    connection.disconnect();
                } catch (Exception e) {
                }
            }
        }

        if (exception != null) {
            return new TrackingServiceNetworkResponse(request, exception);
        }

        return new TrackingServiceNetworkResponse(request, statusCode, headers, responseBody);
    }

    /**
     * Joins lines with no separator, so line breaks in the body are lost; on a read error it
     * returns whatever was read so far.
     */
    private static String readStream(InputStream is) {
        StringBuffer b = new StringBuffer();
        BufferedReader r = null;
        try {
            r = new BufferedReader(new InputStreamReader(is, TrackingServiceNetworkClient.charset));
            String s;
            while ((s = r.readLine()) != null) {
                b.append(s);
            }
        } catch (IOException e) {

        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (IOException e) {
                }
            }
        }

        return b.toString();
    }
}
