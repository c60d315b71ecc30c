/*
 * A single shared interceptor that adds "Accept-Encoding: gzip" to outgoing requests that lack
 * that header.
 */
package jp.quatenex.common.android.billing.commons;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * Asks for gzip-compressed answers; GzipHttpResponseHelper unpacks them.
 */
public final class GzipHttpRequestInterceptor implements HttpRequestInterceptor {

	/**
	 * It holds no state, so one instance can serve every client.
	 */
	private static final GzipHttpRequestInterceptor instance = new GzipHttpRequestInterceptor();

	private GzipHttpRequestInterceptor() {
	}

	public static GzipHttpRequestInterceptor getInstance() {
		return instance;
	}

	@Override
	public void process(HttpRequest request, HttpContext context) {
		// A header the caller already set is left as it is, so this interceptor never adds a
		// second one.
		if (!request.containsHeader("Accept-Encoding")) {
			request.addHeader("Accept-Encoding", "gzip");
		}
	}
}
