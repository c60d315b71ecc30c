/*
 * Sends GET and POST calls to the app's JSON API over OkHttp and turns the replies into JSON.
 * Relative paths get the configured API base URL in front. Each request carries the API version,
 * the app version, the login token when one exists and a tablet flag, and gzip replies are
 * unzipped before parsing. Object replies are checked for an auth-failure status and for server
 * error codes, which become exceptions, and POST also rejects any status code other than "200".
 * Each getInstance call makes a new client, which builds its OkHttpClient once, on first use.
 */
package jp.quatenex.linemanga.android.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.exception.AuthException;
import jp.quatenex.linemanga.android.exception.InvalidResponseException;
import jp.quatenex.linemanga.android.exception.ServerActionException;
import jp.quatenex.linemanga.android.network.ApiInterceptor;
import jp.quatenex.linemanga.android.setting.AppConfig;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIOkHttpClient {

    /**
     * Read from AppConfig once, when the class loads, and sent as a header on every request.
     */
    public static final String apiVersion = AppConfig.getServiceId();
    private static final MediaType jsonMediaType = MediaType.parse("application/json; charset=UTF-8");
    private Context context;
    private PrefUtils prefUtils;
    private OkHttpClient httpClient;
    private String appVersion;

    /**
     * Returns a new instance on every call. It holds the application context, so no Activity is
     * kept alive by the client.
     */
    public static APIOkHttpClient getInstance(Context context) {
        return new APIOkHttpClient(context.getApplicationContext());
    }

    private APIOkHttpClient(Context context) {
        this.context = context;
        prefUtils = PrefUtils.getInstance(this.context);
        appVersion = LineManga.getAppVersion();
    }

    /**
     * Built on first use and reused for later calls on this instance. It applies 20-second
     * connect, read and write timeouts, and an ApiInterceptor carrying the user agent runs on
     * every call.
     */
    private OkHttpClient getHttpClient() {
        if (httpClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(20000, TimeUnit.MILLISECONDS)
                    .readTimeout(20000, TimeUnit.MILLISECONDS)
                    .writeTimeout(20000, TimeUnit.MILLISECONDS);
            builder.addInterceptor(new ApiInterceptor(LineManga.getUserAgent()));
            httpClient = builder.build();
        }
        return httpClient;
    }

    /**
     * Sends a GET, the default method of Request.Builder, to the full URL. It returns the raw
     * response without checking the HTTP status, and callers read and close the body.
     */
    private Response executeRequest(String url) throws IOException {
        Request.Builder builder = new Request.Builder()
                .url(toFullUrl(url))
                .addHeader("Accept-Encoding", "gzip")
                .addHeader("X-Requested-With", "android-app")
                .addHeader("X-Line-Manga-API-Version", apiVersion)
                .addHeader("X-Line-Manga-APP-Version", appVersion);
        // The token header is added only when a token is stored, so requests made before login go
        // without it.
        if (prefUtils.getToken() != null) {
            builder.addHeader("X-LINE-MANGA-TOKEN", prefUtils.getToken());
        }
        if (Utils.isTablet(context)) {
            builder.addHeader("X-Line-Manga-Tablet", "1");
        }
        OkHttpClient client = getHttpClient();
        Request request = builder.build();
        // execute() blocks until the response arrives, so this must run off the Android main
        // thread.
        Response response = client.newCall(request).execute();
        // Logging happens only after the call returns, so a request that throws is never logged.
        logRequest(request);
        return response;
    }

    /**
     * Query values are URL-encoded and added to the URL, then the reply goes through the same
     * parsing and checks as getJson.
     */
    public final JSONObject getJsonWithParams(String url, HashMap<String, String> params)
            throws IOException, JSONException, AuthException {
        return getJson(toUrlWithQuery(url, params));
    }

    /**
     * Reads the whole body into a string and parses it as a JSON object. The auth check runs
     * before the server-error check, so an auth failure wins when both are present. A body that is
     * not a JSON object throws JSONException.
     */
    public final JSONObject getJson(String url) throws IOException, JSONException, AuthException {
        InputStream is = null;
        Response response = executeRequest(url);
        String contentEncoding = response.header("Content-Encoding");
        try {
            is = response.body().byteStream();
            // Because Accept-Encoding is set by hand, OkHttp does not unzip the body itself; it is
            // unzipped here only when Content-Encoding is exactly "gzip".
            if ("gzip".equals(contentEncoding)) {
                is = new GZIPInputStream(is);
            }
            String result = Utils.readStream(is);
            JSONObject json = new JSONObject(result);
            checkAuthStatus(json);
            checkServerError(json);
            return json;
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    /**
     * Parses the body as a JSON array and runs no auth or server-error checks. A reply whose body
     * is a JSON object therefore surfaces only as a JSONException.
     */
    public final JSONArray getJsonArrayWithParams(String url, HashMap<String, String> params)
            throws IOException, JSONException {
        InputStream is = null;
        Response response = executeRequest(toUrlWithQuery(url, params));
        String contentEncoding = response.header("Content-Encoding");
        try {
            is = response.body().byteStream();
            if ("gzip".equals(contentEncoding)) {
                is = new GZIPInputStream(is);
            }
            String result = Utils.readStream(is);
            return new JSONArray(result);
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    /**
     *
     * POST
     *
     * @param url
     *            APIのURL（hostの後ろからを指定v1/app/XXXみたいなね）
     * @param params
     *            POSTに含めて送るデータ
     * @param headers
     *            付加的に送るHTTPヘッダ
     * @return API実行結果（JSONになおしたもの）
     * @throws IOException
     * @throws JSONException
     * @throws AuthException
     * @throws InvalidResponseException
     */
    public final JSONObject postJson(String url, HashMap<String, String> params, HashMap<String, String> headers) throws IOException,
            JSONException, AuthException, InvalidResponseException {
        InputStream is = null;
        Response response;
        // The URL is made absolute here; the second toFullUrl call below leaves it unchanged
        // because it now starts with http.
        url = toFullUrl(url);
        RequestBody requestBody;
        // With no params, the body is an empty byte array with no content type, so the request
        // still goes out as a POST.
        if (params != null && params.size() > 0) {
            FormBody.Builder builder = new FormBody.Builder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // FormBody form-encodes each key and value. The fields follow HashMap iteration
                // order, so their order in the body is not defined.
                builder.add(entry.getKey(), entry.getValue());
            }
            requestBody = builder.build();
        } else {
            requestBody = RequestBody.create(null, new byte[0]);
        }
        Request.Builder builder = new Request.Builder().url(toFullUrl(url))
                .addHeader("Accept-Encoding", "gzip")
                .addHeader("X-Requested-With", "android-app")
                .addHeader("X-Line-Manga-API-Version", apiVersion)
                .addHeader("X-Line-Manga-APP-Version", appVersion);
        if (prefUtils.getToken() != null) {
            builder.addHeader("X-LINE-MANGA-TOKEN", prefUtils.getToken());
        }
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // header() replaces any header already set with that name, so a caller can
                // override the version or token headers set above.
                builder.header(entry.getKey(), entry.getValue());
            }
        }
        if (Utils.isTablet(this.context)) {
            builder.addHeader("X-Line-Manga-Tablet", "1");
        }
        if (requestBody != null) {
            builder.post(requestBody);
        }
        OkHttpClient client = getHttpClient();
        Request request = builder.build();
        response = client.newCall(request).execute();

        logRequest(request);
        String contentEncoding = response.header("Content-Encoding");
        try {
            is = response.body().byteStream();
            if ("gzip".equals(contentEncoding)) {
                is = new GZIPInputStream(is);
            }
            String result = Utils.readStream(is);
            JSONObject json = new JSONObject(result);
            checkAuthStatus(json);
            checkServerError(json);
            // On top of the shared checks, a status object whose code is not "200" throws
            // InvalidResponseException with the error_code (or -1) and the message. Example:
            // {"status":{"code":"500"}} throws with message "Invalid Response" and code -1. A
            // reply with no status or no code passes.
            final JSONObject statusObject = json.optJSONObject("status");
            if (statusObject != null) {
                String code = statusObject.optString("code", null);
                if (code != null) {
                    if (!"200".equals(code)) {
                        int errorCode = statusObject.optInt("error_code", -1);
                        String message = statusObject.optString("message", null);
                        if (message == null) {
                            message = "Invalid Response";
                        }
                        throw new InvalidResponseException(message, errorCode);
                    }
                }
            }
            return json;
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    /**
     * Throws AuthException only when status has code "403" and exactly the listed error_code. In
     * that case the message field is required, and if it is missing a JSONException is thrown
     * instead. Otherwise it returns true, and callers ignore the return value.
     */
    private static boolean checkAuthStatus(JSONObject json) throws JSONException, AuthException {
        final JSONObject statusJson = json.optJSONObject("status");
        if (statusJson == null) {
            return true;
        }

        String errorCode = statusJson.optString("error_code", null);
        String code = statusJson.optString("code", null);
        if (errorCode != null && code != null) {
            if ("403".equals(code) && "20001".equals(errorCode)) {
                throw new AuthException(statusJson.getString("message"));
            }
        }
        return true;
    }

    /**
     * Looks at a separate top-level "error" object, not "status". Only the two listed error codes
     * throw; any other error passes silently.
     */
    private static boolean checkServerError(JSONObject json) throws JSONException, ServerActionException {
        final JSONObject errorJson = json.optJSONObject("error");
        if (errorJson == null) {
            return true;
        }
        String errorCode = errorJson.optString("error_code", null);
        String message = errorJson.optString("msg", null);
        if ("990001".equals(errorCode) || "990002".equals(errorCode)) {
            ServerActionException e = new ServerActionException(message);
            // The code is stored on the exception so callers can tell which of the two cases
            // occurred.
            e.errorCode = errorCode;
            throw e;
        }
        return true;
    }

    /**
     * Appends "?" and the encoded params. params must not be null, and an empty map still leaves a
     * trailing "?".
     */
    private static String toUrlWithQuery(String url, HashMap<String, String> params) {
        return toFullUrl(url + "?" + buildQueryString(params));
    }

    private static String toFullUrl(String url) {
        // httpから始まってなければ、host以降とみなして追加
        if (url.indexOf("http://") != 0 && url.indexOf("https://") != 0) {
            url = AppConfig.getApiUrl() + url;
        }
        return url;
    }

    /**
     * Joins key=value pairs with "&" in HashMap iteration order. Only the values are URL-encoded;
     * keys go in as they are. Example: {q: "a b"} gives "q=a+b".
     */
    private static String buildQueryString(HashMap<String, String> params) {
        StringBuilder b = new StringBuilder();
        Set<Map.Entry<String, String>> set = params.entrySet();
        int count = 0;
        for (Map.Entry<String, String> entry : set) {
            count++;
            b.append(entry.getKey());
            b.append("=");
            try {
                b.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                b.append(entry.getValue());
            }
            // Counting entries lets the separator be left off after the last pair.
            if (count < set.size()) {
                b.append("&");
            }
        }
        return b.toString();
    }

    /**
     * Only in debug builds, writes the request as a curl-like line with its method, the headers
     * whose names start with "X-", the body and the URL. Any failure is caught so logging can't
     * break the request flow.
     */
    private static void logRequest(Request request) {
        if (!AppConfig.debugEnabled) {
            return;
        }
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("APIClient").append(" : ");
            sb.append("curl -X ").append(request.method());
            Headers headers = request.headers();
            if (headers != null) {
                for (int i = 0; i < headers.size(); i++) {
                    if (headers.name(i).startsWith("X-")) {
                        sb.append(" -H '").append(headers.name(i)).append(": ").append(headers.value(i)).append("'");
                    }
                }
            }
            if (request.body() != null) {
                try {
                    final Buffer buffer = new Buffer();
                    // Writing the body into a buffer reads it a second time; form and byte-array
                    // bodies can be written more than once.
                    request.body().writeTo(buffer);
                    final String s = buffer.readUtf8();
                    sb.append(" -d '").append(s).append("'");
                } catch (Exception e) {
                    if(AppConfig.debugEnabled) {
                        e.printStackTrace();
                    }
                }
            }
            sb.append(" ").append(request.url());
            DebugLog.log("%s", sb.toString());
        } catch (Exception e) {
            if(AppConfig.debugEnabled) {
                e.printStackTrace();
            }
        }
    }
}
