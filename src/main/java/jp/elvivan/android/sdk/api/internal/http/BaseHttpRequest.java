/*
 * Runs one HTTP API call and delivers its outcome to a RequestFuture. execute resolves the access
 * token when the request is authenticated, opens a connection to buildUrl, applies the SSL socket
 * factory to HTTPS connections, and then calls the subclass's writeRequest and parseResponse. A
 * parsed result goes to setResult and a failure goes to setException, except when a 401 suggests a
 * bad token on a type that allows retrying. In that case execute returns true and leaves the
 * future unset. The connection is disconnected on every path.
 */
package jp.elvivan.android.sdk.api.internal.http;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import jp.elvivan.android.sdk.auth.AccessTokenStore;
import jp.elvivan.android.sdk.api.internal.ApiRequest;
import jp.elvivan.android.sdk.api.internal.RequestFuture;
import jp.elvivan.android.sdk.exception.LineSdkApiError;
import jp.elvivan.android.sdk.exception.LineSdkApiException;
import jp.elvivan.android.sdk.exception.LineSdkApiServerError;
import jp.elvivan.android.sdk.model.AccessToken;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseHttpRequest<RO> {

    private final boolean authenticated;
    private final SSLSocketFactory sslSocketFactory;

    /**
     * Example: a body of {"statusCode":412,"statusMessage":"x"} gives an error of (412, "x"); a
     * missing statusCode defaults to -1 and gives null, as does any read or parse failure.
     */
    protected static LineSdkApiServerError parseServerError(HttpURLConnection conn) {
        try {
            JSONObject json = JsonHelper.readJson(conn);
            int statusCode = json.optInt("statusCode", -1);
            String statusMessage = json.optString("statusMessage");
            if (0 <= statusCode && null != statusMessage) {
                return new LineSdkApiServerError(statusCode, statusMessage);
            }
        } catch (Throwable t) {
            // an unreadable error body yields no server error
        }
        return null;
    }

    protected abstract void writeRequest(HttpURLConnection conn, ApiRequest request,
                                         RequestFuture<RO> future) throws Exception;
    protected abstract RO parseResponse(HttpURLConnection conn) throws Exception;

    protected String buildUrl(ApiRequest request) {
        return UrlBuilder.buildUrl(request);
    }

    protected static void connect(HttpURLConnection conn) throws IOException {
        conn.getURL();
        conn.connect();
    }

    /**
     * Throws NOT_FOUND_ACCESS_TOKEN before any connection is opened; execute's outer catch passes
     * it to the future.
     */
    protected String resolveAccessToken(ApiRequest request) throws LineSdkApiException {
        AccessTokenStore store = AccessTokenStore.getInstance();
        AccessToken accessToken = store.getToken();
        if (null == accessToken || null == accessToken.accessToken) {
            throw new LineSdkApiException(LineSdkApiError.NOT_FOUND_ACCESS_TOKEN);
        }
        return accessToken.accessToken;
    }

    protected BaseHttpRequest(final boolean authenticated,
            final SSLSocketFactory sslSocketFactory) {
        this.authenticated = authenticated;
        this.sslSocketFactory = sslSocketFactory;
    }

    protected final boolean execute(ApiRequest request,
                                 RequestFuture<?> future) {
        boolean illegalAccessToken = false;
        HttpURLConnection conn = null;
        try {
            // 除外 API でない限り認証ヘッダを追加します
            String accessToken = authenticated ? resolveAccessToken(request) : null;
            conn = JsonHelper.openConnection(buildUrl(request));
            // Plain HTTP connections keep their default socket handling.
            if (conn instanceof HttpsURLConnection) {
                HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
                httpsConn.setSSLSocketFactory(sslSocketFactory);
            }
            if (authenticated) {
                conn.setRequestProperty("X-Line-ChannelToken", accessToken);
            }
            writeRequest(conn, request, (RequestFuture<RO>)future);
            // Reading the header fields makes the connection send the request and receive the
            // response headers before parseResponse runs.
            conn.getHeaderFields();
            RO response;
            try {
                response = parseResponse(conn);
            } catch (JSONException jsonex) {
                // Malformed JSON in a response becomes ILLEGAL_RESPONSE for the caller.
                throw new LineSdkApiException(LineSdkApiError.ILLEGAL_RESPONSE, jsonex);
            } catch (LineSdkApiException e) {
                switch(request.type) {
                    default: {
                        // Example: HTTP 401 with body statusCode 412 or 401, or no parsable body,
                        // sets the flag; HTTP 401 with body statusCode 500 does not, so the
                        // exception is rethrown.
                        if (LineSdkApiError.SERVER_ERROR == e.apiError && 401 == e.httpStatusCode) {
                            if (null == e.serverError || 412 == e.serverError.statusCode
                                    || 401 == e.serverError.statusCode) {
                                illegalAccessToken = true;
                            }
                        }
                    } break;
                    // These types never set the flag, so their errors always reach the future.
                    case GET_ACCESS_TOKEN:
                    case REFRESH_ACCESS_TOKEN:
                    case LOGOUT:
                    case GET_OTP:
                    {
                        // 上記の API でアクセストークン再取得は行いません
                    } break;
                }
                if (!illegalAccessToken) {
                    // The rethrown exception lands in the outer catch and reaches the future
                    // through setException.
                    throw e;
                }
                // Returns true without touching the future, so the caller can act on the token and
                // retry.
                return illegalAccessToken;
            }
            // アクセストークンのエラーでなければ通知
            if (!illegalAccessToken && null != future) {
                ((RequestFuture<RO>) future).setResult(response);
            }
        } catch (Throwable t) {
            if (null != future) {
                future.setException(t);
            }
        } finally {
            if (null != conn) {
                conn.disconnect();
            }
        }
        return illegalAccessToken;
    }
}
