/*
 * Null-tolerant emptiness checks: null and "" both count as empty.
 */
package jp.quatenex.common.android.billing.commons;

public final class StringUtils {

	private StringUtils() {
	}

	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	public static boolean isNotEmpty(String value) {
		return !isEmpty(value);
	}
}
