/*
 * Form-encodes request parameter values as UTF-8.
 */
package jp.quatenex.common.android.billing.commons;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class EscapeUtils {

	private EscapeUtils() {
	}

	/**
	 * UTF-8 form encoding; null becomes "".
	 */
	public static String encodeUrl(String value) {
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java runtime must support UTF-8, so this branch is not expected to run; the
			// checked exception is rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}
}
