package jp.quatenex.common.android.billing.commons;

import java.util.Locale;

/**
 * BCP 47 language tags: language and country joined by '-', e.g. "zh-TW"; the language alone
 * when there is no country.
 */
public final class LanguageTagBuilder {

	private LanguageTagBuilder() {
	}

	public static String build(Locale locale) {
		if (locale == null) {
			return "";
		}
		String country = locale.getCountry();
		return StringUtils.isEmpty(country) ? locale.getLanguage() : locale.getLanguage() + "-" + country;
	}
}
