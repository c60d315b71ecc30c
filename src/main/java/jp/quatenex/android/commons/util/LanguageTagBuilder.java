package jp.quatenex.android.commons.util;

import java.util.Locale;

/**
 * Locale 의 언어 태그, 예: "en", "zh-CN".
 */
final class LanguageTagBuilder {

    private LanguageTagBuilder() {
    }

    static String build(Locale locale) {
        return locale.toLanguageTag();
    }
}
