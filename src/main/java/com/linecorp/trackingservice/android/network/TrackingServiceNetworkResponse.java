/*
 * Wraps the result of one send: either a caught exception, or a status code with headers and body.
 * isSuccess is false whenever an exception is present and otherwise follows the status check.
 * getErrorMessage reports the exception text, or else the status and body.
 */
package com.linecorp.trackingservice.android.network;

import com.linecorp.trackingservice.android.util.Log;

import java.util.Map;

public class TrackingServiceNetworkResponse {

    private static final String TAG = "TrackingService." + TrackingServiceNetworkResponse.class.getSimpleName();

    private final TrackingServiceNetworkRequest request;
    private final Exception exception;
    private final int statusCode;
    private final Map<String, String> headers;

    public final String responseBody;

    public TrackingServiceNetworkResponse(TrackingServiceNetworkRequest request, Exception exception) {
        this.request = request;
        this.statusCode = 0;
        this.responseBody = null;
        this.headers = null;
        this.exception = exception;
    }

    public TrackingServiceNetworkResponse(TrackingServiceNetworkRequest request, int statusCode, Map<String, String> headers, String responseBody) {
        this.request = request;
        this.statusCode = statusCode;
        this.responseBody = responseBody;
        this.headers = headers;
        this.exception = null;
    }

    public final boolean isSuccess() {
        if (exception != null) {
            return false;
        }

        return isStatusOk();
    }

    private boolean isStatusOk() {
        // Any 2xx passes, and 400 also counts as success after a warning, so Logger clears its
        // store on it; every other code fails, including 0.
        if (statusCode < 200 || statusCode >= 300) {
            if (statusCode == 400) {
                // ignore
                Log.warn(TAG, "bad request status received. some of event data may corrupted.; statusCode = " + statusCode);
            } else {
                Log.debug(TAG, "[HttpError] statusCode = " + this.statusCode + " responseMessage : " + responseBody);
                return false;
            }
        }

        return true;
    }

    public final String getErrorMessage() {
        if (exception != null) {
            return exception.toString();
        }

        // Without an exception the message is built from the status, e.g. "[HttpError] statusCode
        // = 500, responseBody : x".
        StringBuilder sb = new StringBuilder(128);
        sb.append("[HttpError] statusCode = " + this.statusCode);

        if (responseBody != null) {
            sb.append(", responseBody : " + responseBody);
        }

        return sb.toString();
    }
}
