/*
 * Creates User-Agent strings and Apache HTTP connection managers for the billing client. The user
 * agent is built from the product name, the app's version, the Android release, the locale, the
 * device model and the build id, and the first one built is kept in a static field. Both
 * connection managers use a new scheme registry that maps http to port 80 and https to port 443,
 * with FixedSSLSocketFactory handling https.
 */
package jp.quatenex.common.android.billing.commons;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

public final class HttpClientHelper {

	private HttpClientHelper() {
		// utils class
	}

	/**
	 * Set by the first call with a non-empty prefix. After that, later prefixes are ignored
	 * because the cache is not keyed by prefix. Concurrent first calls may each build the string.
	 */
	private static volatile String userAgent;

	public static String getCachedUserAgent(Context context, String userAgentPrefix) {
		// An empty prefix returns "" and leaves the cache untouched.
		if (StringUtils.isEmpty(userAgentPrefix)) {
			return "";
		}
		if (userAgent != null) {
			return userAgent;
		}
		userAgent = makeUserAgent(context, userAgentPrefix);
		return userAgent;
	}

	public static String makeUserAgent(Context context, String productName) {
		if (StringUtils.isEmpty(productName)) {
			return "";
		}
		Locale locale = context.getResources().getConfiguration().locale;
		// Used when the package lookup throws, for example when the package is not found.
		String version = "1.0";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception ignored) {
		}
		return makeUserAgent(productName, version, Build.VERSION.RELEASE, locale, Build.MODEL,
				Build.ID);
	}

	public static ClientConnectionManager newMultiClientConnectionManager(
			HttpParams params) {
		// Pools connections so several threads can share one client.
		return new ThreadSafeClientConnManager(params, newSchemeRegistry());
	}

	public static ClientConnectionManager newSingleClientConnectionManager(
			HttpParams params) {
		// Handles one connection at a time, for a client used by a single thread.
		return new SingleClientConnManager(params, newSchemeRegistry());
	}

	static String makeUserAgent(String productName, String productVersion,
			String androidVersion, Locale locale, String model, String buildId) {
		// For example, "App", "2.1", "4.4", ja_JP, "X1" and "B1" give "App/2.1 (Linux; U; Android
		// 4.4; ja-JP; X1 Build/B1)". A locale without a country leaves a trailing hyphen, such as
		// "ja-".
		return new StringBuilder(128).append(productName).append('/')
				.append(productVersion).append(" (Linux; U; Android ")
				.append(androidVersion).append("; ").append(locale.getLanguage()).append('-')
				.append(locale.getCountry()).append("; ").append(model).append(" Build/")
				.append(buildId).append(')').toString();
	}

	private static SchemeRegistry newSchemeRegistry() {
		final SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(),
				80));
		registry.register(new Scheme("https", newSSLSocketFactory(), 443));
		return registry;
	}
	
	private static SocketFactory newSSLSocketFactory() {
		// A new instance is made for each registry, not the shared getInstance() singleton.
		return new FixedSSLSocketFactory();
	}

}
