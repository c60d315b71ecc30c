/*
 * Wraps a DefaultHttpClient for simple GET and POST calls. Each instance starts from a clone of
 * one shared default parameter set (20 second timeouts, no stale checking, 8192 byte socket
 * buffer, redirects on), with an optional user agent and a subclass hook applied on top. Every
 * get/post overload funnels into request(HttpUriRequest, List<Header>) and then
 * request(HttpUriRequest), which executes the call and, when gzip is enabled, rewraps the
 * response. Methods returning HttpResponse leave the entity for the caller to consume, while the
 * AndConsume, Text and Bitmap variants read or discard the body so the connection is released.
 * close() shuts down the connection manager, so it must come after all requests.
 */
package jp.quatenex.common.android.billing.commons;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.util.List;

import jp.quatenex.common.android.billing.BillingConfig;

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
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class SimpleHttpClient implements Closeable {

	private static final BillingLog log = new BillingLog(SimpleHttpClient.class.getSimpleName());

	/**
	 * A typed null that steers overload resolution: get(url, null, NULL_PARAM) binds to the
	 * NameValuePair overload, where a bare null would be ambiguous against the List overload.
	 */
	public static final NameValuePair NULL_PARAM = null;
	
	/**
	 * Both timeouts are in milliseconds as HttpConnectionParams expects, so 20000 is 20 seconds.
	 */
	public static final int DEFAULT_SOCKET_TIMEOUT = 20000;
	public static final int DEFAULT_CONNECTION_TIMEOUT = 20000;

	/**
	 * The client's connection manager is chosen by the constructor and shut down by close().
	 */
	protected final DefaultHttpClient client;
	protected final boolean useGzip;
	
	/**
	 * Does nothing and is never called here; the constructor uses initHttpParams(String) instead.
	 */
	@Deprecated
	protected void initHttpParams() {
	}

	/**
	 * A null user agent fails the isNotEmpty check in getDefaultHttpParams, so the user agent from
	 * the default parameters is left as it is.
	 */
	public SimpleHttpClient() {
		this(null);
	}

	/**
	 * Gzip is enabled and the multi-connection manager is used.
	 */
	public SimpleHttpClient(String userAgent) {
		this(userAgent, true, false);
	}

	public SimpleHttpClient(String userAgent, boolean useGzip, boolean isUseSingleConnection) {
		// The parameters are built first because both connection manager factories take them.
		// initHttpParams calls the overridable customizeInitialHttpParams from inside this
		// constructor, so a subclass override runs before that subclass's own field initializers.
		HttpParams httpParams = initHttpParams(userAgent);

		ClientConnectionManager cm = null;
		if (isUseSingleConnection) {
			cm = HttpClientHelper.newSingleClientConnectionManager(httpParams);
		} else {
			cm = HttpClientHelper.newMultiClientConnectionManager(httpParams);
		}

		client = new DefaultHttpClient(cm, httpParams);
		this.useGzip = useGzip;
		
		// The request interceptor and the response rewrap in request() both depend on this same
		// final flag, so they are always enabled or disabled together.
		if (this.useGzip) {
			client.addRequestInterceptor(GzipHttpRequestInterceptor
					.getInstance());
		}
	}

	/**
	 * A null response is ignored, so this can be called on whatever a failed call left behind.
	 */
	public static void consumeContent(HttpResponse response) {
		if (response == null) {
			return;
		}
		consumeContent(response.getEntity());
	}

	/**
	 * Consuming the entity releases its connection; any failure is logged at verbose level and
	 * swallowed, so cleanup never throws.
	 */
	public static void consumeContent(HttpEntity entity) {
		if (entity != null) {
			try {
				entity.consumeContent();
			} catch (Exception e) {
				log.verbose(e);
			}
		}
	}

	/**
	 * The finally block closes the stream and then consumes the entity, so the connection is
	 * released even when decoding throws. BitmapFactory.decodeStream returns null for data it
	 * cannot decode.
	 */
	public static Bitmap extractEntityBitmap(HttpResponse response)
			throws Exception {
		HttpEntity entity = null;
		InputStream is = null;
		try {
			entity = response.getEntity();
			is = new BufferedInputStream(entity.getContent());
			return BitmapFactory.decodeStream(is);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					log.verbose(e);
				}
			}
			consumeContent(entity);
		}
	}

	public static String extractEntityText(HttpResponse response)
			throws Exception {
		HttpEntity entity = null;
		try {
			entity = response.getEntity();
			// "UTF-8" is only the fallback charset, used when the entity declares none; the
			// finally block consumes the entity after reading.
			return EntityUtils.toString(entity, "UTF-8");
		} finally {
			consumeContent(entity);
		}
	}

	protected static String makeUrl(String url, NameValuePair param) {
		boolean strict = true;
		boolean includeQuery = url.indexOf('?') > 0;
		StringBuilder sb = new StringBuilder(url.length() + 30);
		sb.append(url).append(includeQuery ? '&' : '?').append(
				param.getName()).append('=');

		String strval = param.getValue();
		if (strict) {
			strval = EscapeUtils.encodeUrl(strval);
		}
		sb.append(strval);

		return sb.toString();
	}

	protected static String makeUrl(String url, List<NameValuePair> params) {
		boolean strict = true;
		boolean includeQuery = url.indexOf('?') > 0;
		StringBuilder sb = new StringBuilder(url.length() + params.size() * 30);
		sb.append(url);
		for (int i = 0, size = params.size(); i < size; i++) {
			NameValuePair param = params.get(i);

			if (includeQuery) {
				sb.append('&');
			} else {
				sb.append('?');
				includeQuery = true;
			}

			sb.append(param.getName()).append('=');

			String strval = param.getValue();
			if (strict) {
				strval = EscapeUtils.encodeUrl(strval);
			}
			sb.append(strval);
		}

		return sb.toString();
	}

	/**
	 * A shared template that is created lazily; callers clone it so that a per-instance user agent
	 * or hook change never touches the template.
	 */
	private static volatile BasicHttpParams defaultParams = null;

	private static BasicHttpParams getDefaultHttpParams() {
		if (defaultParams == null) {
			defaultParams = newDefaultHttpParams();
		}
		return defaultParams;
	}

	private static BasicHttpParams getDefaultHttpParams(String strUserAgent) {
		try {
			// The clone is the copy that receives the user agent. If cloning fails, fresh defaults
			// are returned and the user agent is not set on them.
			BasicHttpParams httpParams = (BasicHttpParams) getDefaultHttpParams()
					.clone();
			if (StringUtils.isNotEmpty(strUserAgent)) {
				HttpProtocolParams.setUserAgent(httpParams, strUserAgent);
			}
			return httpParams;
		} catch (Exception e) {
			log.verbose(e);
			return newDefaultHttpParams();
		}
	}

	/**
	 * Builds the template values: stale checking off, 20 second connect and read timeouts, an 8192
	 * byte socket buffer and redirect following on.
	 */
	private static BasicHttpParams newDefaultHttpParams() {
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
		HttpConnectionParams.setConnectionTimeout(httpParams, DEFAULT_CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, DEFAULT_SOCKET_TIMEOUT);
		HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
		HttpClientParams.setRedirecting(httpParams, true);
		return httpParams;
	}

	@Override
	public final void close() {
		// Shutting down the manager closes its pooled connections, so the client should not be
		// used after this.
		client.getConnectionManager().shutdown();
	}

	public HttpResponse get(String url) throws Exception {
		// NULL_PARAM leaves the URL unchanged.
		return get(url, null, NULL_PARAM);
	}

	public HttpResponse get(String url, NameValuePair param) throws Exception {
		return get(url, null, param);
	}

	public HttpResponse get(String url, List<NameValuePair> params)
			throws Exception {
		return get(url, null, params);
	}

	public HttpResponse get(String url, List<Header> headers,
			NameValuePair param) throws Exception {
		// A null param leaves the URL as given; the headers are added later in request.
		if (param != null) {
			url = makeUrl(url, param);
		}

		return request(new HttpGet(url), headers);
	}

	public HttpResponse get(String url, List<Header> headers,
			List<NameValuePair> params) throws Exception {
		// A null or empty list leaves the URL unchanged.
		if (params != null && params.isEmpty() == false) {
			url = makeUrl(url, params);
		}

		return request(new HttpGet(url), headers);
	}

	public void getAndConsume(String url) throws Exception {
		// The body is discarded only to release the connection; the status is not checked.
		consumeContent(get(url));
	}

	public void getAndConsume(String url, NameValuePair param) throws Exception {
		consumeContent(get(url, param));
	}

	public void getAndConsume(String url, List<NameValuePair> params)
			throws Exception {
		consumeContent(get(url, params));
	}

	public void getAndConsume(String url, List<Header> headers,
			NameValuePair param) throws Exception {
		consumeContent(get(url, headers, param));
	}

	public void getAndConsume(String url, List<Header> headers,
			List<NameValuePair> params) throws Exception {
		consumeContent(get(url, headers, params));
	}

	public Bitmap getBitmap(String url) throws Exception {
		return getBitmap(url, NULL_PARAM);
	}

	public Bitmap getBitmap(String url, NameValuePair param) throws Exception {
		// The response status is not checked before decoding, so an error page that is not an
		// image yields whatever decodeStream returns.
		return extractEntityBitmap(get(url, null, param));
	}

	public Bitmap getBitmap(String url, List<NameValuePair> params)
			throws Exception {
		return extractEntityBitmap(get(url, null, params));
	}

	public String getText(String url) throws Exception {
		return getText(url, null, NULL_PARAM);
	}

	public String getText(String url, NameValuePair param) throws Exception {
		return getText(url, null, param);
	}

	public String getText(String url, List<NameValuePair> params)
			throws Exception {
		return getText(url, null, params);
	}

	public String getText(String url, List<Header> headers, NameValuePair param)
			throws Exception {
		// The status is not checked, so an error response body is returned as text in the same way
		// as a success body.
		return extractEntityText(get(url, headers, param));
	}

	public String getText(String url, List<Header> headers,
			List<NameValuePair> params) throws Exception {
		return extractEntityText(get(url, headers, params));
	}

	public HttpParams getHttpParams() {
		// Returns the client's own parameter object, so changes made to it apply to the requests
		// that follow.
		return this.client.getParams();
	}

	public HttpResponse request(HttpUriRequest request) throws Exception {
		// The URI is logged only when the debug flag is set; the caller owns the returned response
		// and must consume its entity.
		if (BillingConfig.isDebug()) {
			log.verbose(request.getURI());
		}

		HttpResponse response = this.client.execute(request);
		if (useGzip) {
			response = GzipHttpResponseHelper.checkAndSetGzipEntity(response);
		}

		return response;
	}

	public HttpResponse request(HttpUriRequest request, List<Header> headers)
			throws Exception {
		// addHeader appends the headers, so any header with the same name already on the request
		// is kept, not replaced.
		if (headers != null && headers.isEmpty() == false) {
			for (int i = 0, l = headers.size(); i < l; i++) {
				request.addHeader(headers.get(i));
			}
		}

		return request(request);
	}

	public HttpResponse post(String url) throws Exception {
		// The casts select the HttpEntity overload, so the POST is sent with no body.
		return post(url, (List<Header>) null, (HttpEntity) null);
	}

	public HttpResponse post(String url, NameValuePair param) throws Exception {
		return post(url, null, param);
	}

	public HttpResponse post(String url, List<NameValuePair> params)
			throws Exception {
		return post(url, null, params);
	}

	public HttpResponse post(String url, HttpEntity entity) throws Exception {
		return post(url, null, entity);
	}

	public HttpResponse post(String url, List<Header> headers,
			NameValuePair param) throws Exception {

		// A single param is wrapped in a one-element NameValuePairList so that it follows the
		// form-encoding path; a null param gives a null list and no body.
		NameValuePairList params = null;
		if (param != null) {
			params = new NameValuePairList(1);
			params.add(param);
		}

		return post(url, headers, params);
	}

	public HttpResponse post(String url, List<Header> headers,
			List<NameValuePair> params) throws Exception {
		HttpEntity entity = null;
		if (params != null && params.isEmpty() == false) {
			// The pairs are form-encoded with UTF-8 into the body; a null or empty list sends the
			// POST with no entity.
			entity = new UrlEncodedFormEntity(params, "UTF-8");
		}
		return post(url, headers, entity);
	}

	public HttpResponse post(String url, List<Header> headers,
			HttpEntity entity) throws Exception {
		// Every POST overload ends here; a null entity is set as is and the request goes out
		// without a body.
		HttpPost httpPost = new HttpPost(url);
		httpPost.setEntity(entity);
		return request(httpPost, headers);
	}

	public void postAndConsume(String url) throws Exception {
		// The body is discarded only to release the connection.
		consumeContent(post(url));
	}

	public void postAndConsume(String url, NameValuePair param) throws Exception {
		consumeContent(post(url, param));
	}

	public void postAndConsume(String url, List<NameValuePair> params)
			throws Exception {
		consumeContent(post(url, params));
	}

	public void postAndConsume(String url, HttpEntity entity) throws Exception {
		consumeContent(post(url, entity));
	}

	public void postAndConsume(String url, List<Header> headers,
			NameValuePair param) throws Exception {
		consumeContent(post(url, headers, param));
	}

	public void postAndConsume(String url, List<Header> headers,
			List<NameValuePair> params) throws Exception {
		consumeContent(post(url, headers, params));
	}

	public void postAndConsume(String url, List<Header> headers,
			HttpEntity entity) throws Exception {
		consumeContent(post(url, headers, entity));
	}

	public String postText(String url) throws Exception {
		// Reads the whole body as text and releases the connection, whatever the status.
		return extractEntityText(post(url));
	}

	public String postText(String url, NameValuePair param) throws Exception {
		return extractEntityText(post(url, param));
	}

	public String postText(String url, List<NameValuePair> params)
			throws Exception {
		return extractEntityText(post(url, params));
	}

	public String postText(String url, HttpEntity entity) throws Exception {
		return extractEntityText(post(url, entity));
	}

	public String postText(String url, List<Header> headers, NameValuePair param)
			throws Exception {
		return extractEntityText(post(url, headers, param));
	}

	public String postText(String url, List<Header> headers,
			List<NameValuePair> params) throws Exception {
		return extractEntityText(post(url, headers, params));
	}

	public String postText(String url, List<Header> headers, HttpEntity entity)
			throws Exception {
		return extractEntityText(post(url, headers, entity));
	}

	/**
	 * Final, so the order stays fixed: clone the template, apply the user agent, then hand the
	 * result to the hook.
	 */
	protected final HttpParams initHttpParams(String strUserAgent) {
		HttpParams httpParams = getDefaultHttpParams(strUserAgent);
		return customizeInitialHttpParams(httpParams);
	}

	/**
	 * The object this returns, which may be a different one from the argument, is what the client
	 * is built with.
	 */
	protected HttpParams customizeInitialHttpParams(HttpParams httpParams) {
		return httpParams;
	}
	
	public CookieStore getCookieStore() {
		// Cookies collected here persist across requests on this client.
		return this.client.getCookieStore();
	}
	
	public void setCookieStore(CookieStore store) {
		// Replaces the store that later requests read from and write to.
		this.client.setCookieStore(store);
	}
}
