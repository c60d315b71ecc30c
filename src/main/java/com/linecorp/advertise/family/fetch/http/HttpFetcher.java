/*
 * Performs HTTP GET requests with Apache HttpClient and turns the outcome into a FetchResponse.
 * The public fetch runs the blocking private fetch on the caller's thread and hands the result to
 * the callback. It then closes the response if its state is still Created. The private fetch
 * builds the URL from url, an optional path and the query parameters, and picks the HTTPS-capable
 * client for https URLs. It records the status, the lowercased headers and the body stream, and
 * any exception becomes a FAIL_1002 response.
 */
package com.linecorp.advertise.family.fetch.http;

import android.net.Uri;

import com.linecorp.advertise.family.api.ResultCode;
import com.linecorp.advertise.family.fetch.FetchRequest;
import com.linecorp.advertise.family.fetch.FetchResponse;
import com.linecorp.advertise.family.fetch.Requester;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Implementation based on android network stack
 */
public class HttpFetcher implements Requester {
    private HttpClientProvider owner;
    private static final boolean $assertionsOff = !HttpFetcher.class.desiredAssertionStatus();


    public HttpFetcher(HttpClientProvider
                        owner) {
        this.owner = owner;
    }

    @Override
    public final void fetch(FetchRequest request,
                               final FetchCallback callback) {
        if (!$assertionsOff && request == null) {
            throw new AssertionError();
        }
        FetchResponse response = fetch(request);
        callback.onResponse(request, response);
        // the stream is released once the callback has consumed it
        boolean shouldRecycle = (response.state == FetchResponse.Created);
        if (shouldRecycle) {
            response.close();
        }
    }

    private static FetchResponse fetch(FetchRequest request) {
        FetchResponse result;
        try {
            if (!HttpClientProvider.$assertionsOff && request == null) {
                throw new AssertionError();
            }
            // create url
            Uri.Builder builder = Uri.parse(null == request.path ? request.url : request.url + request.path).buildUpon();
            if (null != request.params) {
                for (Map.Entry<String, String> param : request.params.entrySet()) {
                    builder.appendQueryParameter(param.getKey(), param.getValue());
                }
            }
            String urlInString = builder.build().toString();

            // create client
            HttpClient client;
            if (urlInString.startsWith("https://")) {
                client = HttpClientProvider.getHttpsClient();
            } else {
                client = new DefaultHttpClient();
            }

            // create request
            HttpGet httpGet = new HttpGet(urlInString);
            // Add request headers
            for (Map.Entry<String, String> headerEntry : request.headers.entrySet()) {
                httpGet.addHeader(headerEntry.getKey(), headerEntry.getValue());
            }
            // get response
            HttpResponse httpResponse = client.execute(httpGet);

            int statusCode = httpResponse.getStatusLine().getStatusCode();

            Map<String, String> headers = new HashMap<String, String>();
            Header[] headerArray = httpResponse.getAllHeaders();
            if (headerArray != null) {
                for (Header header : headerArray) {
                    // Names are lowercased so lookups such as "retry-after" ignore the server's
                    // casing; when a header repeats, the last value wins.
                    headers.put(header.getName().toLowerCase(), header.getValue());
                }
            }

            HttpEntity entity = httpResponse.getEntity();
            InputStream content = null;
            if (entity != null) {
                // The stream is not read here; the FetchResponse carries it and it must be closed
                // after use. A missing entity leaves content null.
                content = entity.getContent();
            }

            result = new FetchResponse(request, statusCode, headers, content);
        } catch (Exception error) {
            // Any failure, including network errors or a null headers map, becomes a FetchResponse
            // marked FAIL_1002, which handleResponse passes through to the caller.
            result = new FetchResponse(request, ResultCode.FAIL_1002);
        }
        return result;
    }

}
