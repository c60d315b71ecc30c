package jp.quatenex.common.android.notice.util;

/**
 * Dotted version numbers ("1.2.3"): parts that are missing or not numbers count as 0.
 */
public final class VersionUtil {

	private VersionUtil() {
	}

	/**
	 * Compares the first depth parts: below 0 when v1 is older, 0 when equal, above 0 when newer.
	 */
	public static int compareVersion(String v1, String v2, int depth) {
		for (int i = 0; i < depth; i++) {
			int diff = part(v1, i) - part(v2, i);
			if (diff != 0) {
				return diff;
			}
		}
		return 0;
	}

	/**
	 * The first depth parts, padded with zeros: ("7.1", 3) gives "7.1.0".
	 */
	public static String getNormalizedVersion(String version, int depth) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < depth; i++) {
			if (i > 0) {
				builder.append('.');
			}
			builder.append(part(version, i));
		}
		return builder.toString();
	}

	private static int part(String version, int index) {
		String[] parts = version == null ? new String[0] : version.split("\\.");
		if (index >= parts.length) {
			return 0;
		}
		try {
			return Integer.parseInt(parts[index].replaceAll("\\D.*", ""));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
