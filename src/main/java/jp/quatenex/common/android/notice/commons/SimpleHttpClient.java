/*
 * Builds Apache HttpClient instances that all share one process-wide connection manager, created
 * by the first constructor call, and offers GET and POST overloads that add query or form
 * parameters and optional headers. Every GET or POST ends in request, which adds the headers, runs
 * the call and, when gzip is on, passes the response through GzipHttpResponseHelper. Callers then
 * read the body as UTF-8 text or as a Bitmap, or discard it with the consume helpers. Each of
 * these paths consumes the entity, so the connection goes back to the shared pool. Each instance's
 * parameters start from a copy of shared defaults with the user agent applied, then pass through
 * the overridable customizeInitialHttpParams hook.
 */
package jp.quatenex.common.android.notice.commons;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import jp.quatenex.common.android.notice.LineNoticeConfig;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * apache-httpclient API에 의존적인 클래스.
 */
public class SimpleHttpClient implements Closeable {

	private static final LogObject log = new LogObject(SimpleHttpClient.class.getSimpleName());

	/**
	 * Shared defaults, built on first use by getDefaultHttpParams and then only cloned, so one
	 * instance's user agent never lands in them.
	 */
	private static volatile BasicHttpParams defaultParams;

	/**
	 * Socket read timeout in milliseconds (20 seconds), applied through newDefaultHttpParams.
	 */
	private static final int DEFAULT_SOCKET_TIMEOUT = 20000;

	/**
	 * Keep-alive time in milliseconds (10 seconds) that the strategy in the constructor returns
	 * for every response, whatever the server's Keep-Alive header says.
	 */
	private static final long DEFAULT_KEEP_ALIVE_DURATION = 10000;

	/**
	 * A typed null that picks the single-pair overloads: a bare null in get(url, null, null) would
	 * match both the List and the NameValuePair versions and would not compile.
	 */
	public static final NameValuePair NULL_PARAM = null;

	/**
	 * Connection manager used by every instance. It is created once under the class lock and is
	 * never replaced or shut down here.
	 */
	public static volatile ClientConnectionManager gCcm = null;

	protected final DefaultHttpClient client;

	/**
	 * Decides both whether the gzip request interceptor is installed and whether request passes
	 * responses to GzipHttpResponseHelper.
	 */
	protected final boolean useGzip;

	public SimpleHttpClient() {
		this(null);
	}

	public SimpleHttpClient(String userAgent) {
		this(userAgent, true);
	}

	public SimpleHttpClient(String userAgent, boolean useGzip) {
		HttpParams params = initHttpParams(userAgent);
		ClientConnectionManager ccm;
		// The class lock keeps two threads that construct at the same time from each creating a
		// manager. The manager gets fresh defaults, not this instance's user-agent parameters.
		synchronized (SimpleHttpClient.class) {
			if (gCcm == null) {
				gCcm = HttpClientHelper.newMultiClientConnectionManager(newDefaultHttpParams());
			}
			ccm = gCcm;
		}
		client = new DefaultHttpClient(ccm, params);
		this.useGzip = useGzip;
		if (useGzip) {
			client.addRequestInterceptor(GzipHttpRequestInterceptor.getInstance());
		}
		// Any pooled connection is treated as reusable for a fixed 10 seconds after each response.
		client.setKeepAliveStrategy(new ConnectionKeepAliveStrategy() {
			public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
				return DEFAULT_KEEP_ALIVE_DURATION;
			}
		});
		// Connections are kept for reuse only when the response's Connection header and version allow it.
		client.setReuseStrategy(new ConnectionReuseStrategy() {
			@Override
			public boolean keepAlive(HttpResponse response, HttpContext context) {
				return new DefaultConnectionReuseStrategy().keepAlive(response, context);
			}
		});
	}

	/**
	 * Tolerates null and only logs failures, so callers can use it in finally blocks without
	 * masking the original exception.
	 */
	public static void consumeContent(HttpEntity httpEntity) {
		if (httpEntity != null) {
			try {
				httpEntity.consumeContent();
			} catch (Exception e) {
				log.verbose(e);
			}
		}
	}

	public static void consumeContent(HttpResponse response) {
		if (response != null) {
			consumeContent(response.getEntity());
		}
	}

	/**
	 * BitmapFactory.decodeStream returns null for data it cannot decode. The stream is closed and
	 * the entity consumed even when decoding fails.
	 */
	public static Bitmap extractEntityBitmap(HttpResponse response) throws IOException {
		HttpEntity httpEntity = null;
		InputStream in = null;
		try {
			httpEntity = response.getEntity();
			in = new BufferedInputStream(httpEntity.getContent());
			return BitmapFactory.decodeStream(in);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					log.verbose(e);
				}
			}
			consumeContent(httpEntity);
		}
	}

	public static String extractEntityText(HttpResponse response) throws IOException {
		HttpEntity httpEntity = null;
		try {
			httpEntity = response.getEntity();
			// UTF-8 is only the fallback. A charset declared in the entity's Content-Type takes
			// precedence.
			return EntityUtils.toString(httpEntity, "UTF-8");
		} finally {
			consumeContent(httpEntity);
		}

	}

	/**
	 * Builds the defaults once and then returns the same object. Callers must clone it before
	 * changing it.
	 */
	private static BasicHttpParams getDefaultHttpParams() {
		if (defaultParams == null) {
			defaultParams = newDefaultHttpParams();
		}

		return defaultParams;
	}

	private static BasicHttpParams getDefaultHttpParams(String userAgent) {
		BasicHttpParams params;
		try {
			// Cloning keeps the user agent on this instance's copy only. If the clone fails, fresh
			// defaults are used and no user agent is set in that case.
			params = (BasicHttpParams) getDefaultHttpParams().clone();
			if (StringUtils.isNotEmpty(userAgent)) {
				HttpProtocolParams.setUserAgent(params, userAgent);
			}
		} catch (Exception e) {
			log.verbose(e);
			params = newDefaultHttpParams();
		}
		return params;
	}

	protected static String makeUrl(String url, List<NameValuePair> params) {
		// Counts a query as present only when '?' appears after the first character, so a URL that
		// begins with '?' is treated as having none.
		final boolean hasQuery = url.indexOf('?') > 0;

		// Reserves about 30 characters per pair. This only sizes the buffer and does not limit the
		// result.
		StringBuilder sb = new StringBuilder(url.length() + (params.size() * 30));
		sb.append(url);

		boolean isFirst = true;
		for (int i = 0, size = params.size(); i < size; ++i) {
			NameValuePair param = params.get(i);

			if (!hasQuery) {
				if (isFirst) {
					isFirst = false;
					sb.append('?');
				} else {
					sb.append('&');
				}
			} else {
				sb.append('&');
			}
			// Values are encoded through EscapeUtils.encodeUrl, but names are appended as given.
			sb.append(param.getName()).append('=').append(EscapeUtils.encodeUrl(param.getValue()));
		}
		return sb.toString();
	}

	protected static String makeUrl(String url, NameValuePair param) {
		final boolean hasQuery = url.indexOf('?') > 0;

		StringBuilder sb = new StringBuilder(url.length() + 30);
		sb.append(url);

		sb.append(hasQuery ? '&' : '?');

		sb.append(param.getName()).append('=').append(EscapeUtils.encodeUrl(param.getValue()));

		return sb.toString();
	}

	private static BasicHttpParams newDefaultHttpParams() {
		HttpParams params = new BasicHttpParams();
		// Pooled connections are not tested before reuse. The connect timeout comes from
		// LineNoticeConfig, and redirects are followed automatically.
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setConnectionTimeout(params, LineNoticeConfig.getConnectionTimeout());
		HttpConnectionParams.setSoTimeout(params, DEFAULT_SOCKET_TIMEOUT);
		HttpConnectionParams.setSocketBufferSize(params, 8192);

		HttpClientParams.setRedirecting(params, true);
		
		return (BasicHttpParams) params;
	}

	/**
	 * Closes the expired connections of the shared manager. The manager itself stays up, since
	 * every other instance built on it still uses it.
	 */
	public final void close() {
		client.getConnectionManager().closeExpiredConnections();
	}

	/**
	 * initHttpParams()에서 자동으로 호출된다. 필요한 경우 override 해서 쓰면 된다.
	 */
	protected HttpParams customizeInitialHttpParams(HttpParams defaultParams) {
		// Called from the constructor, so an override runs before the subclass's own fields are
		// assigned and must not rely on them.
		return defaultParams;
	}

	public HttpResponse get(String url) throws IOException {
		return get(url, null, NULL_PARAM);
	}

	public HttpResponse get(String url, List<NameValuePair> params) throws IOException {
		return get(url, null, params);
	}

	public HttpResponse get(String url, List<Header> headerList, List<NameValuePair> params) throws IOException {
		// An empty list is treated like null, and the URL is sent unchanged.
		if (params != null && !params.isEmpty()) {
			url = makeUrl(url, params);
		}
		return request(new HttpGet(url), headerList);
	}

	public HttpResponse get(String url, List<Header> headers, NameValuePair param) throws IOException {
		if (param != null) {
			url = makeUrl(url, param);
		}
		return request(new HttpGet(url), headers);
	}

	public HttpResponse get(String url, NameValuePair param) throws IOException {
		return get(url, null, param);
	}

	/**
	 * Sends the request and discards the body so the connection is released. The caller never sees
	 * the status or headers.
	 */
	public void getAndConsume(String url) throws IOException {
		consumeContent(get(url));
	}

	public void getAndConsume(String url, List<NameValuePair> params) throws IOException {
		consumeContent(get(url, params));
	}

	public void getAndConsume(String url, List<Header> headers, List<NameValuePair> params) throws IOException {
		consumeContent(get(url, headers, params));
	}

	public void getAndConsume(String url, List<Header> headers, NameValuePair param) throws IOException {
		consumeContent(get(url, headers, param));
	}

	public void getAndConsume(String url, NameValuePair param) throws IOException {
		consumeContent(get(url, param));
	}

	/**
	 * NULL_PARAM selects the single-pair overload, which leaves the URL as it is.
	 */
	public Bitmap getBitmap(String url) throws IOException {
		return getBitmap(url, NULL_PARAM);
	}

	public Bitmap getBitmap(String url, List<NameValuePair> params) throws IOException {
		return extractEntityBitmap(get(url, null, params));
	}

	public Bitmap getBitmap(String url, NameValuePair param) throws IOException {
		return extractEntityBitmap(get(url, null, param));
	}

	/**
	 * The cookie store belongs to this instance's client and is not shared through the common
	 * connection manager.
	 */
	public CookieStore getCookieStore() {
		return client.getCookieStore();
	}

	public HttpParams getHttpParams() {
		return client.getParams();
	}

	public String getText(String url) throws IOException {
		return getText(url, null, NULL_PARAM);
	}

	public String getText(String url, List<NameValuePair> params) throws IOException {
		return getText(url, null, params);
	}

	public String getText(String url, List<Header> headers, List<NameValuePair> params) throws IOException {
		return extractEntityText(get(url, headers, params));
	}

	public String getText(String url, List<Header> headers, NameValuePair param) throws IOException {
		return extractEntityText(get(url, headers, param));
	}

	public String getText(String url, NameValuePair param) throws IOException {
		return getText(url, null, param);
	}

	/**
	 * Final, so subclasses can adjust parameters only through customizeInitialHttpParams, which
	 * always receives a private copy.
	 */
	protected final HttpParams initHttpParams(String userAgent) {
		return customizeInitialHttpParams(getDefaultHttpParams(userAgent));
	}

	/**
	 * @deprecated initHttpParams(String)으로 대체되었습니다. <br /> 
	 *             replaced by {@link #initHttpParams(String)}
	 */
	@Deprecated
	protected void initHttpParams() {
	}

	public HttpResponse post(String url) throws IOException {
		// The casts select the HttpEntity overload, so the POST goes out with no body.
		return post(url, (List<Header>) null, (HttpEntity) null);
	}

	public HttpResponse post(String url, List<NameValuePair> params) throws IOException {
		return post(url, null, params);
	}

	public HttpResponse post(String url, List<Header> headers, List<NameValuePair> params) throws IOException {
		HttpEntity httpEntity = null;
		// A null or empty list gives a request with no body. Otherwise the pairs are form-encoded
		// as UTF-8.
		if (params != null && !params.isEmpty()) {
			httpEntity = new UrlEncodedFormEntity(params, "UTF-8");
		}
		return post(url, headers, httpEntity);
	}

	public HttpResponse post(String url, List<Header> headers, HttpEntity httpEntity) throws IOException {
		HttpPost post = new HttpPost(url);
		post.setEntity(httpEntity);
		return request(post, headers);
	}

	public HttpResponse post(String url, List<Header> headers, NameValuePair param) throws IOException {
		// Wraps the single pair in a one-element list so it goes through the same form-encoding
		// path as the list overloads.
		NameValuePairList params = null;
		if (param != null) {
			params = new NameValuePairList(1);
			params.add(param);
		}
		return post(url, headers, params);
	}

	public HttpResponse post(String url, HttpEntity httpEntity) throws IOException {
		return post(url, null, httpEntity);
	}

	public HttpResponse post(String url, NameValuePair param) throws IOException {
		return post(url, null, param);
	}

	public void postAndConsume(String url) throws IOException {
		consumeContent(post(url));
	}

	public void postAndConsume(String url, List<NameValuePair> params) throws IOException {
		consumeContent(post(url, params));
	}

	public void postAndConsume(String url, List<Header> headers, List<NameValuePair> params) throws IOException {
		consumeContent(post(url, headers, params));
	}

	public void postAndConsume(String url, List<Header> headers, HttpEntity httpEntity) throws IOException {
		consumeContent(post(url, headers, httpEntity));
	}

	public void postAndConsume(String url, List<Header> headers, NameValuePair param) throws IOException {
		consumeContent(post(url, headers, param));
	}

	public void postAndConsume(String url, HttpEntity httpEntity) throws IOException {
		consumeContent(post(url, httpEntity));
	}

	public void postAndConsume(String url, NameValuePair param) throws IOException {
		consumeContent(post(url, param));
	}

	public String postText(String url) throws IOException {
		return extractEntityText(post(url));
	}

	public String postText(String url, List<NameValuePair> params) throws IOException {
		return extractEntityText(post(url, params));
	}

	public String postText(String url, List<Header> headers, List<NameValuePair> params) throws IOException {
		return extractEntityText(post(url, headers, params));
	}

	public String postText(String url, List<Header> headers, HttpEntity httpEntity) throws IOException {
		return extractEntityText(post(url, headers, httpEntity));
	}

	public String postText(String url, List<Header> headers, NameValuePair param) throws IOException {
		return extractEntityText(post(url, headers, param));
	}

	public String postText(String url, HttpEntity httpEntity) throws IOException {
		return extractEntityText(post(url, httpEntity));
	}

	public String postText(String url, NameValuePair param) throws IOException {
		return extractEntityText(post(url, param));
	}

	public HttpResponse request(HttpUriRequest httpUriRequest) throws IOException {
		// The URI is logged only in debug mode.
		if(LineNoticeConfig.isDebug()) log.verbose(httpUriRequest.getURI());
		HttpResponse response = client.execute(httpUriRequest);
		// With gzip on, the caller receives whatever GzipHttpResponseHelper.checkAndSetGzipEntity
		// returns rather than the raw response.
		return useGzip ? GzipHttpResponseHelper.checkAndSetGzipEntity(response) : response;
	}

	public HttpResponse request(HttpUriRequest httpUriRequest, List<Header> headers) throws IOException {
		// addHeader appends, so a header given here is sent alongside any header of the same name
		// already on the request instead of replacing it.
		if (headers != null && !headers.isEmpty()) {
			for (int i = 0, size = headers.size(); i < size; ++i) {
				httpUriRequest.addHeader(headers.get(i));
			}
		}
		return request(httpUriRequest);
	}

	/**
	 * Replaces the store on this instance's client only. Other instances sharing the connection
	 * manager keep their own stores.
	 */
	public void setCookieStore(CookieStore cookieStore) {
		client.setCookieStore(cookieStore);
	}
}
