package jp.quatenex.common.android.notice.api;

import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.quatenex.common.android.notice.LineNoticeConfig;
import jp.quatenex.common.android.notice.commons.CustomRetryHandler;
import jp.quatenex.common.android.notice.commons.CustomSimpleHttpClient;
import jp.quatenex.common.android.notice.commons.HttpRequestRetryHandler;
import jp.quatenex.common.android.notice.util.DeviceUtil;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Addresses of the notice server and its JSON requests. The server's base URL is the setting
 * linemanga.notice.url, else the host of the configured phase and domain.
 */
public final class ApiHelper {

	private ApiHelper() {
	}

	public static String getBaseUrl() {
		String defaultUrl = "https://lan-" + LineNoticeConfig.getPhase().name().toLowerCase(Locale.US) + "."
				+ LineNoticeConfig.getDomain().name().toLowerCase(Locale.US) + ".example/";
		return System.getProperty("linemanga.notice.url", defaultUrl);
	}

	/** The board page of a category, or of one document when documentId is not null. */
	public static String getBoardUrl(String category, String documentId) {
		return getBaseUrl() + "board/" + category + (documentId == null ? "" : "/" + documentId);
	}

	public static String getBoardWebTermsUrl(String documentId) {
		return getBoardUrl("terms", documentId);
	}

	/**
	 * Identifies this install of the app to the notice server without naming the user.
	 */
	public static String makeUserHash() {
		String androidId = Settings.Secure.getString(LineNoticeConfig.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest((LineNoticeConfig.getAppId() + ":" + androidId).getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The parameters that every request and board page carries. */
	public static List<NameValuePair> makeCommonParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("appId", LineNoticeConfig.getAppId()));
		params.add(new BasicNameValuePair("lang", LineNoticeConfig.getLanguage()));
		params.add(new BasicNameValuePair("country", LineNoticeConfig.getCountry()));
		params.add(new BasicNameValuePair("platformVer", DeviceUtil.getPlatformVer()));
		params.add(new BasicNameValuePair("appVer", DeviceUtil.getAppVer()));
		params.add(new BasicNameValuePair("device", DeviceUtil.getDevice()));
		params.add(new BasicNameValuePair("userHash", makeUserHash()));
		return params;
	}

	/**
	 * GETs path (relative to the base URL) with the common parameters and the given ones. Returns
	 * null when the server refuses the request; connection failures are retried as
	 * CustomRetryHandler allows, then thrown.
	 */
	public static JSONObject get(String path, List<NameValuePair> params) throws IOException, JSONException {
		List<NameValuePair> all = makeCommonParams();
		all.addAll(params);
		HttpRequestRetryHandler retryHandler = new CustomRetryHandler();
		for (int count = 1; ; count++) {
			CustomSimpleHttpClient client = new CustomSimpleHttpClient(null);
			client.setHttpRequestRetryHandler(retryHandler);
			try {
				InputStream in = client.get(getBaseUrl() + path, all);
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0; ) {
					body.write(buffer, 0, n);
				}
				return new JSONObject(body.toString("UTF-8"));
			} catch (IOException e) {
				int status = client.getStatusCode();
				if (status >= 400) {
					return null;
				}
				if (!client.getHttpRequestRetryHandler().retryRequest(e, count)) {
					throw e;
				}
			} catch (Exception e) {
				if (e instanceof JSONException) {
					throw (JSONException) e;
				}
				throw new IOException(e);
			} finally {
				client.close();
			}
		}
	}
}
