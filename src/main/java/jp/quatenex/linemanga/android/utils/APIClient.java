/*
 * Sends the app's HTTP calls to its API server and turns the replies into JSON or Gson-mapped
 * objects. Relative paths are joined to the configured base URL by resolveUrl. executeGet and
 * postForm build a fresh client per call, add gzip and identifying headers, execute, and log a
 * curl line in debug builds. The fetch, post and getJson methods then unwrap a gzip body if the
 * server flagged one and parse it. All of them except getJsonArray raise AuthException when the
 * reply carries a failed auth status. Only GET requests are recorded in currentRequest, so
 * cancel() can abort just the latest of those.
 */
package jp.quatenex.linemanga.android.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.data.AuthResult;
import jp.quatenex.linemanga.android.exception.AuthException;
import jp.quatenex.linemanga.android.exception.InvalidResponseException;
import jp.quatenex.linemanga.android.setting.AppConfig;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.RequestLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIClient {
    private static APIClient instance = null;
    /**
     * Sent as the API version header by executeGet, postObject and postJsonObject; read from
     * AppConfig once, when the class is initialised.
     */
    public static final String apiVersion = AppConfig.getServiceId();

    public Context context;
    public PrefUtils prefUtils;
    public String appVersion;
    /**
     * The most recent GET built by executeGet, kept so cancel() can abort it; it is never cleared
     * afterwards.
     */
    public HttpGet currentRequest = null;


    /**
     * Caches the preferences helper that supplies the token header and the app version string sent
     * with requests.
     */
    public APIClient(Context context) {
        this.context = context;
        prefUtils = PrefUtils.getInstance(this.context);
        this.appVersion = LineManga.getAppVersion();
    }

    /**
     * Appends the encoded query to path and resolves the result against the base URL, e.g. path
     * "/books" with {"q":"a b"} becomes base URL + "/books?q=a+b"; an empty map leaves a trailing
     * "?".
     */
    public static String buildUrl(String path, HashMap<String, String> params) {
        return resolveUrl(path + "?" + encodeParams(params));
    }

    /**
     * Only values are URL-encoded as UTF-8 and keys go in as given; entries are joined in the
     * HashMap's iteration order, which is not insertion order.
     */
    private static String encodeParams(HashMap<String, String> params) {
        StringBuilder sb = new StringBuilder();
        Set<Map.Entry<String, String>> entrySet = params.entrySet();
        int i = 0;

        for (Map.Entry<String, String> entry : entrySet) {
            i++;
            sb.append(entry.getKey());
            sb.append("=");
            try {
                sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                sb.append(entry.getValue());
            }

            // The counter adds "&" after every entry except the last, so two entries give
            // "a=1&b=2" with no trailing separator.
            if (i < entrySet.size()) {
                sb.append("&");
            }
        }

        return sb.toString();
    }

    /**
     * Each call makes a new client, so connections and cookies are not shared between requests.
     * Expect-Continue is off so POST bodies go out without waiting for a 100 response, and
     * HTTP/1.1 and the app's user agent are fixed here.
     */
    public static DefaultHttpClient createHttpClient() {
        DefaultHttpClient client = new DefaultHttpClient();
        client.getParams().setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
        client.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
        client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, LineManga.getUserAgent());
        return client;
    }

    /**
     * Request to Curl Command.
     *
     * @param req - HTTP request
     */
    public static void logRequest(HttpRequest req) {

        // Does nothing outside debug builds. The command holds the method, every header whose name
        // starts with "X-", and the URI. A POST also gets its content type and, when the entity is
        // not streaming, its body as -d. Any failure is printed and never reaches the caller.
        if (AppConfig.DEBUG) {
            try {
                final StringBuilder sb = new StringBuilder();
                RequestLine requestLine = req.getRequestLine();

                sb.append("curl -X ").append(requestLine.getMethod());

                // custom header
                Header[] headerArr = req.getAllHeaders();
                String curl_cmd_set_header_impl = "";
                if (headerArr != null) {
                    for (Header header : headerArr) {
                        if ( header.getName().startsWith("X-") ) {
                            curl_cmd_set_header_impl = String.format(" -H '%s: %s'", new Object[] {
                                    header.getName(),
                                    header.getValue()
                            });
                            sb.append(curl_cmd_set_header_impl);
                        }
                    }
                }

                // post data
                boolean isStreaming = false;
                // The body is read after execute has already sent it; the form and string entities
                // built in this class are not streaming, so getContent gives a fresh copy of the
                // body.
                if (req instanceof HttpPost) {
                    HttpPost hp = (HttpPost) req;
                    HttpEntity body = hp.getEntity();
                    isStreaming = body.isStreaming();
                    if (!isStreaming) {
                        InputStream content = null;
                        try {
                            String curl_cmd_set_item = "";
                            Header contentType = body.getContentType();
                            curl_cmd_set_item = String.format(" -H '%s: %s'", new Object[] {
                                    contentType.getName(),
                                    contentType.getValue()
                            });
                            sb.append(curl_cmd_set_item);
                            content = body.getContent();
                            byte[] buf = new byte[content.available()];
                            content.read(buf);
                            String post_data = new String(buf);
                            String curl_cmd_data = String.format(" -d '%s'", new Object[] {
                                    post_data
                            });
                            sb.append(curl_cmd_data);
                        } catch (Exception e) {
                        } finally {
                            if (content != null) {
                                try {
                                    content.close();
                                } catch (IOException e) {
                                }
                            }
                        }
                    }
                }

                String url = requestLine.getUri();
                sb.append(" ").append(url);
                if (isStreaming) {
                    sb.append(" # Streaming");
                }
                Log.d("APIClient", sb.toString());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Throws AuthException with the status message only when status.code is "403" and
     * status.error_code is "20001". Every other reply passes, including one with no status object;
     * the return value is always true and callers ignore it.
     */
    private static boolean checkAuthStatus(JSONObject jobj) throws AuthException, JSONException {
        JSONObject statusJson = jobj.optJSONObject("status");
        if ( statusJson != null ) {
            String error_code = statusJson.optString("error_code", null);
            String code = statusJson.optString("code", null);
            if ( error_code != null && code != null && "403".equals(code) && "20001".equals(error_code) ) {
                throw new AuthException(statusJson.getString("message"));
            }
        }
        return true;
    }

    public static String getBaseUrl() {
        return AppConfig.getApiUrl();
    }

    private static String resolveUrl(String url) {
        return url.indexOf("http://") == 0 || url.indexOf("https://") == 0 ? url : getBaseUrl() + url;
    }

    /**
     * Resolves the URL, records the request for cancel(), adds the gzip, token, version and tablet
     * headers, and returns the raw response; the caller must read and close its entity.
     */
    private HttpResponse executeGet(String url) throws IOException {
        url = resolveUrl(url);
        HttpGet get = new HttpGet(url);
        this.currentRequest = get;

        HttpClient httpClient = createHttpClient();
        get.addHeader("Accept-Encoding", "gzip");

        // fixed fixed parameters.
        get.addHeader("X-Requested-With", "android-app");

        // custom parameters.
        get.addHeader("X-LINE-MANGA-TOKEN", prefUtils.getToken());
        get.addHeader("X-Line-Manga-API-Version", apiVersion);
        get.addHeader("X-Line-Manga-APP-Version",this.appVersion);

        // Tablet - X-Line-Manga-Tablet header.
        if (Utils.isTablet(this.context)) {
            get.addHeader("X-Line-Manga-Tablet", "1");
        }

        HttpResponse response = httpClient.execute(get);

        // Logged after execute, so a curl line appears only for requests that did not throw.
        logRequest(get);  // debug.

        return response;
    }

    /**
     * GETs the URL and maps the JSON body to clazz with the app's Gson. When the result is an
     * AuthResult whose status is not valid, it throws AuthException with the status message
     * instead of returning the result. The content stream is closed in every case.
     */
    public final <T> T fetchObject(String url, Class<T> clazz) throws IOException, AuthException {
        HttpResponse response = executeGet(url);

        // Response is Gzipped?
        Header gzip = response.getFirstHeader("Content-Encoding");

        HttpEntity entity = response.getEntity();
        InputStream is = null;
        try {
            is = entity.getContent();

            // If gzipped, create gzipped input stream
            if (gzip != null && gzip.getValue().equalsIgnoreCase("gzip"))
                is = new GZIPInputStream(is);

            // InputStreamReader without a charset uses the platform default, which is UTF-8 on
            // Android.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            final T object  = LineManga.getGson().fromJson(reader, clazz);

            if (object instanceof AuthResult) {
                AuthResult authResult = (AuthResult) object;
                if (!authResult.isValidAuthStatus()) {
                    final String authMessage = authResult.getStatus().getMessage();
                    throw new AuthException(authMessage);
                }
            }
            return object;
        } finally {
            if (is != null)
                is.close();
        }
    }

    /**
     * Serializes object with Gson using classIn as its declared type and POSTs it as UTF-8 JSON
     * with the same headers as executeGet. The reply is mapped to clazz with the same AuthResult
     * check as fetchObject. The request is not stored in currentRequest, so cancel() does not
     * reach it.
     */
    public final <TIn, TOut> TOut postObject(String url, Class<TOut> clazz, Class<TIn> classIn, TIn object) throws IOException, AuthException {
        url = resolveUrl(url);
        url = resolveUrl(url);
        final HttpPost post = new HttpPost(url);

        HttpClient httpClient = createHttpClient();
        post.addHeader("Accept-Encoding", "gzip");

        // fixed fixed parameters.
        post.addHeader("X-Requested-With", "android-app");
        post.addHeader("Content-type", "application/json");

        // custom parameters.
        post.addHeader("X-LINE-MANGA-TOKEN", prefUtils.getToken());
        post.addHeader("X-Line-Manga-API-Version", apiVersion);
        post.addHeader("X-Line-Manga-APP-Version",this.appVersion);

        // Tablet - X-Line-Manga-Tablet header.
        if (Utils.isTablet(this.context)) {
            post.addHeader("X-Line-Manga-Tablet", "1");
        }

        final StringEntity entity = new StringEntity(LineManga.getGson().toJson(object, classIn), "UTF-8");

        entity.setContentType("application/json;charset=UTF-8");
        // Clearing the content encoding keeps the JSON body uncompressed; gzip is only accepted on
        // the response.
        entity.setContentEncoding((Header) null);

        post.setEntity(entity);

        HttpResponse response = httpClient.execute(post);

        logRequest(post);  // debug.

        // Response is Gzipped?
        Header gzip = response.getFirstHeader("Content-Encoding");

        final HttpEntity httpEntity = response.getEntity();
        InputStream is = null;
        try {
            is = httpEntity.getContent();

            // If gzipped, create gzipped input stream
            if (gzip != null && gzip.getValue().equalsIgnoreCase("gzip"))
                is = new GZIPInputStream(is);

            final BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            final TOut result = LineManga.getGson().fromJson(reader, clazz);
            if (result instanceof AuthResult) {
                AuthResult authResult = (AuthResult) result;
                if (!authResult.isValidAuthStatus()) {
                    final String authMessage = authResult.getStatus().getMessage();
                    throw new AuthException(authMessage);
                }
            }
            return result;
        } finally {
            if (is != null)
                is.close();
        }
    }

    /**
     * Posts params as a UTF-8 form body, or sends no body when params is null, and returns the raw
     * response for the caller to read and close. header must not be null; its entries are applied
     * with setHeader, which replaces any same-named header added above. No token or version
     * headers are added here, so callers pass them in header.
     */
    public final HttpResponse postForm(String url, HashMap<String, String> params, HashMap<String, String> header) throws IOException {
        url = resolveUrl(url);
        HttpPost post = new HttpPost(url);

        HttpClient httpClient = createHttpClient();
        post.addHeader("Accept-Encoding", "gzip");

        post.addHeader("X-Requested-With", "android-app");

        if (Utils.isTablet(this.context)) {
            post.addHeader("X-Line-Manga-Tablet", "1");
        }

        Set<Map.Entry<String, String>> headers = header.entrySet();
        for (Map.Entry<String, String> headerEntry : headers) {
            post.setHeader(headerEntry.getKey(), headerEntry.getValue());
        }

        if (params != null) {
            List<NameValuePair> requestParams = new ArrayList<>(1);
            Set<Map.Entry<String, String>> paramSet = params.entrySet();
            for (Map.Entry<String, String> param : paramSet) {
                requestParams.add(new BasicNameValuePair(param.getKey(), param.getValue()));
            }
            post.setEntity(new UrlEncodedFormEntity(requestParams, HTTP.UTF_8));
        }

        HttpResponse response = httpClient.execute(post);
        logRequest(post);  //debug.
        return response;
    }


    /**
     * Reads the whole reply into a string, parses it as one JSON object and runs checkAuthStatus
     * before returning it; a body that is not a JSON object raises JSONException.
     */
    public final JSONObject getJsonObject(String url) throws IOException, JSONException, AuthException {
        HttpResponse response = executeGet(url);

        // Response is Gzipped?
        Header gzip = response.getFirstHeader("Content-Encoding");

        HttpEntity entity = response.getEntity();
        InputStream is = null;
        try {
            is = entity.getContent();

            // If gzipped, create gzipped input stream
            if (gzip != null && gzip.getValue().equalsIgnoreCase("gzip"))
                is = new GZIPInputStream(is);

            // Create JSONObject from input stream data.
            String body = Utils.readStream(is);
            JSONObject jobj = new JSONObject(body);

            // Check authentication result.
            checkAuthStatus(jobj); // possibly throw AuthException

            return jobj;
        } finally {
            if (is != null)
                is.close();
        }
    }

    /**
     * Works like getJsonObject but parses a JSON array, and makes no auth check because an array
     * has no status member.
     */
    public final JSONArray getJsonArray(String url) throws IOException, JSONException {
        HttpResponse response = executeGet(resolveUrl(url));

        // Response is Gzipped?
        Header gzip = response.getFirstHeader("Content-Encoding");

        HttpEntity entity = response.getEntity();
        InputStream is = null;
        try {
            is = entity.getContent();

            // If gzipped, create gzipped input stream
            if (gzip != null && gzip.getValue().equalsIgnoreCase("gzip"))
                is = new GZIPInputStream(is);

            // Create JSONArray from input stream data.
            String body = Utils.readStream(is);
            JSONArray jsonArray = new JSONArray(body);

            return  jsonArray;
        } finally {
            if (is != null)
                is.close();
        }
    }

    /**
     * Builds the query string from params and then GETs it; the later resolveUrl inside executeGet
     * leaves the already absolute URL unchanged.
     */
    public final JSONObject getJsonObjectWithParams(String url, HashMap<String, String> params) throws IOException, JSONException, AuthException {
        url = buildUrl(url, params);
        return getJsonObject(url);
    }

    /**
     * Posts params as a form with the token and version headers, then parses the reply as a JSON
     * object. After the 403/20001 auth check, any status.code other than "200" raises
     * InvalidResponseException. It carries the message, or "Invalid Response" when that is absent,
     * and the numeric error_code, or -1 when that is absent or not a number. A reply with no
     * status object or no code is returned as is.
     */
    public final JSONObject postJsonObject(String url, HashMap<String, String> params) throws IOException, JSONException, AuthException, InvalidResponseException {
        InputStream is = null;
        try {
            url = resolveUrl(url);

            HashMap<String, String> header = new HashMap<>();

            // custom parameters.
            header.put("X-LINE-MANGA-TOKEN", prefUtils.getToken());
            header.put("X-Line-Manga-API-Version", apiVersion);
            header.put("X-Line-Manga-APP-Version",this.appVersion);

            HttpResponse response = postForm(url, params, header);

            // Response is Gzipped?
            Header gzip = response.getFirstHeader("Content-Encoding");

            HttpEntity entity = response.getEntity();
            is = entity.getContent();

            // If gzipped, create gzipped input stream
            if (gzip != null && gzip.getValue().equalsIgnoreCase("gzip"))
                is = new GZIPInputStream(is);

            // Create JSONObject from input stream data.
            String data = Utils.readStream(is);
            JSONObject jobj = new JSONObject(data);

            // Check authentication result.
            checkAuthStatus(jobj); // possibly throw AuthException

            // status Object 取得
            JSONObject statusObj = jobj.optJSONObject("status");
            if (statusObj != null) {
                String code = statusObj.optString("code", null);
                if ( code != null && !"200".equals(code) ) {
                    int error_code = statusObj.optInt("error_code", -1);
                    String message = statusObj.optString("message", null);
                    if ( message == null ) {
                        message = "Invalid Response";
                    }
                    throw new InvalidResponseException(message, error_code);
                }
            }

            return jobj;
        } finally {
            if ( is != null ) {
                is.close();
            }
        }
    }

    /**
     * Aborts only the latest GET made by executeGet on this instance; POSTs are not tracked, and
     * before any GET this does nothing.
     */
    public final void cancel() {
        if (this.currentRequest != null) {
            this.currentRequest.abort();
        }
    }
}
