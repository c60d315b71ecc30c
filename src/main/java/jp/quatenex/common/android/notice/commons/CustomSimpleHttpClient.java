/*
 * Performs a GET over HttpURLConnection and hands back a buffered response stream. get builds the
 * query URL with makeUrl, opens the connection, applies timeouts and the User-Agent, and keeps the
 * connection and stream in fields. getStatusCode reads the code from that same connection, and
 * close releases both, so the calls go get, then reading the stream or getStatusCode, then close.
 */
package jp.quatenex.common.android.notice.commons;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import jp.quatenex.common.android.notice.LineNoticeConfig;

import org.apache.http.NameValuePair;

public class CustomSimpleHttpClient implements Closeable {

	private static final int DEFAULT_SOCKET_TIMEOUT = 20000;

	private HttpURLConnection httpURLConnection;
	private InputStream inputStream;
	private URL url;
	private HttpRequestRetryHandler httpRequestRetryHandler = null;

	private static final String USER_AGENT = "User-Agent";

	private static final LogObject log = new LogObject("CustomSimpleHttpClient");

	private String userAgent;

	public CustomSimpleHttpClient(String userAgent) {
		this.userAgent = userAgent;
		log.info("user-agent:" + userAgent);
	}

	protected static String makeUrl(String url, List<NameValuePair> params) {

		boolean existParams = false;
		if (url.indexOf('?') > 0) {
			existParams = true;
		}

		StringBuilder sb = new StringBuilder(url.length() + params.size() * 30);

		sb.append(url);

		int len = params.size();
		NameValuePair param;
		for (int i = 0; i < len; i++) {
			param = params.get(i);
			if (!existParams) {
				sb.append('?');
				existParams = true;
			}
			else {
				sb.append('&');
			}
			sb.append(param.getName());
			sb.append('=');
			sb.append(EscapeUtils.encodeUrl(param.getValue()));
		}
		return sb.toString();
	}

	public InputStream get(String url, List<NameValuePair> params) throws Exception {
		log.info("get before make url:" + url);
		url = makeUrl(url, params);
		log.info("get after make url:" + url);
		this.url = new URL(url);
		httpURLConnection = (HttpURLConnection) this.url.openConnection();
		httpURLConnection.setRequestMethod("GET");
		httpURLConnection.setConnectTimeout(LineNoticeConfig.getConnectionTimeout());
		// The read timeout is fixed at 20 seconds, while the connect timeout comes from
		// configuration.
		httpURLConnection.setReadTimeout(DEFAULT_SOCKET_TIMEOUT);

		// An empty agent is replaced by the platform default and stored in the field, so later
		// calls on this instance reuse it.
		if (StringUtils.isEmpty(userAgent)) {
			userAgent = HttpURLConnection.getDefaultRequestProperty(USER_AGENT);
		}

		if (!StringUtils.isEmpty(userAgent)) {
			httpURLConnection.setRequestProperty(USER_AGENT, userAgent);
		}

		if (LineNoticeConfig.isDebug()) {
			log.info("get confirm user-agent:" + httpURLConnection.getRequestProperty(USER_AGENT));
		}

		// This is where the request is actually sent, and a connection failure propagates to the
		// caller as an exception.
		inputStream = new BufferedInputStream(httpURLConnection.getInputStream());
		return inputStream;
	}

	public int getStatusCode() {
		// -1 means no connection has been opened yet or reading the response code failed.
		int code = -1;
		if (httpURLConnection != null) {
			try {
				code = httpURLConnection.getResponseCode();
			} catch (IOException e) {
				code = -1;
			}
		}
		log.info("get status code:" + code);
		return code;
	}

	@Override
	public void close() throws IOException {
		// Each field is cleared after release so a second close does nothing, and errors during
		// close are swallowed rather than thrown.
		if (inputStream != null) {
			try {
				log.info("close inputstream");
				inputStream.close();
			} catch (Exception e) {
				new StringBuilder("CustomSimpleHttpClient close e:").append(e);
			} finally {
				inputStream = null;
			}
			inputStream = null;
		}

		if (httpURLConnection != null) {
			try {
				log.info("connection disconnect");
				httpURLConnection.disconnect();
			} catch (Exception e) {
				new StringBuilder("CustomSimpleHttpClient close e1:").append(e);
			} finally {
				httpURLConnection = null;
			}
			httpURLConnection = null;
		}
	}

	public HttpRequestRetryHandler getHttpRequestRetryHandler() {
		return httpRequestRetryHandler;
	}

	public void setHttpRequestRetryHandler(HttpRequestRetryHandler httpRequestRetryHandler) {
		this.httpRequestRetryHandler = httpRequestRetryHandler;
	}

}
