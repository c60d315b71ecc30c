/*
 * Lists the supported UI locales and maps any Locale to one of them by its language. Chinese is
 * then split into simplified or traditional by country. Each constant also keeps its language tag,
 * built once at construction.
 */
package jp.quatenex.common.android.billing.commons;

import java.util.HashMap;
import java.util.Locale;

public enum LocaleFlag {

    en(Locale.ENGLISH), ja(Locale.JAPANESE), ko(Locale.KOREAN), zh_CN(Locale.SIMPLIFIED_CHINESE), zh_TW(Locale.TRADITIONAL_CHINESE),;

    /**
     * Keyed by language only. zh_CN and zh_TW both have the language "zh", so zh_TW, which is put
     * later, replaces zh_CN, and getInstance decides between them by country.
     */
    private final static HashMap<String, LocaleFlag> langToFlagMap = new HashMap<String, LocaleFlag>();
    public final Locale locale;
    public final String languageTag;

    static {
        for (LocaleFlag flag : LocaleFlag.values()) {
            langToFlagMap.put(flag.locale.getLanguage(), flag);
        }
    }

    private LocaleFlag(Locale locale) {
        this.locale = locale;
        this.languageTag = LanguageTagBuilder.build(locale);
    }

    /**
     * Examples: zh with no country or with CN gives zh_CN, zh_HK gives zh_TW, ko_KR gives ko, and
     * fr gives null.
     */
    public static LocaleFlag getInstance(final Locale locale) {
        if (locale == null) {
            return null;
        }
        LocaleFlag flag = langToFlagMap.get(locale.getLanguage());
        if (flag == null) {
            return flag;
        }
        switch (flag) {
            case zh_CN:
            case zh_TW:
                String country = locale.getCountry();
                if (StringUtils.isEmpty(country) || Locale.SIMPLIFIED_CHINESE.getCountry().equals(country)) {
                    flag = zh_CN;
                } else {
                    flag = zh_TW;
                }
        }
        return flag;
    }
}
