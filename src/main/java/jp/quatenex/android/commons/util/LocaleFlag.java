/*
 * Maps a Locale to one of five supported language flags, each carrying its Locale and a tag built
 * by LanguageTagBuilder. getInstance looks up the language in a map filled once from values(),
 * then settles Chinese by country.
 */
package jp.quatenex.android.commons.util;

import java.util.HashMap;
import java.util.Locale;

import jp.quatenex.android.commons.annotation.Immutable;
import jp.quatenex.android.commons.lang.StringUtils;

/**
 * [_commons]
 *   jp.quatenex.android.commons.util
 */
@Immutable
public enum LocaleFlag {

    en(Locale.ENGLISH),
    ja(Locale.JAPANESE),
    ko(Locale.KOREAN),
    zh_CN(Locale.SIMPLIFIED_CHINESE),
    zh_TW(Locale.TRADITIONAL_CHINESE);
    
    private static final HashMap<String, LocaleFlag> langToFlagMap;
    static {
        langToFlagMap = new HashMap<String, LocaleFlag>();
        final LocaleFlag[] flags = LocaleFlag.values();
        for (LocaleFlag flag : flags) {
            // Both Chinese constants share the language "zh", so the later zh_TW overwrites zh_CN
            // here; getInstance therefore re-checks the country for either one.
            langToFlagMap.put(flag.locale.getLanguage(), flag);
        }
    }
    
    public final Locale locale;
    
    public final String languageTag;
    
    LocaleFlag(Locale locale) {
        this.locale = locale;
        this.languageTag = LanguageTagBuilder.build(locale);
    }
    
    /**
     * try least time-complexity O(1).
     */
    public static LocaleFlag getInstance(Locale locale) {
        if (locale == null) {
            return null;
        }
        LocaleFlag flag = langToFlagMap.get(locale.getLanguage());
        if (flag == null) {
            return null;
        }
        switch (flag) {
        case zh_CN:
        case zh_TW: {
            String country = locale.getCountry();
            // An empty country or CN gives zh_CN; any other country, such as HK, gives zh_TW.
            flag = (StringUtils.isEmpty(country) || Locale.SIMPLIFIED_CHINESE.getCountry().equals(country))
                ? LocaleFlag.zh_CN
                : LocaleFlag.zh_TW;
            break;
        }
        default:
            // do nothing
        }
        return flag;
    }
    
}
