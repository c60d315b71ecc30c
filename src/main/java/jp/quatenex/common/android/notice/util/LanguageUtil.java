package jp.quatenex.common.android.notice.util;

import java.util.Locale;

/**
 * Language and country codes as the notice server takes them: Chinese is "zh-Hans" (China or no
 * country) or "zh-Hant" (elsewhere), other languages their ISO code.
 */
public final class LanguageUtil {

	private LanguageUtil() {
	}

	public static String getLanguageCode(Locale locale) {
		String language = locale.getLanguage();
		if ("zh".equals(language)) {
			String country = locale.getCountry();
			return country.isEmpty() || "CN".equals(country) ? "zh-Hans" : "zh-Hant";
		}
		return language;
	}

	public static String getCountryCode(Locale locale) {
		return locale.getCountry();
	}
}
