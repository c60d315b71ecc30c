/*
 * Declares a set of LocaleFlag values with two memberships, supported and set, plus a default
 * flag, and picks a locale for a desired one.
 */
package jp.quatenex.android.commons.util;

import java.util.Locale;

/**
 * 지원 로케일과 선택된 로케일의 집합.
 */
public interface LocaleSelectSet {

    LocaleFlag getDefault();

    void setDefault(LocaleFlag localeFlag) throws NotSupportedLocaleException;

    boolean isSet(LocaleFlag localeFlag);

    boolean isSupported(LocaleFlag localeFlag);

    void set(LocaleFlag... localeFlags) throws NotSupportedLocaleException;

    void setAll();

    void unset(LocaleFlag... localeFlags);

    void unsetAll();

    void setSupported(LocaleFlag... localeFlags);

    void setSupportedAll();

    void unsetSupported(LocaleFlag... localeFlags);

    void unsetSupportedAll();

    /**
     * The supported locale that best fits desiredLocale.
     */
    Locale select(Locale desiredLocale);

    /**
     * Same choice as select, but returns the matching LocaleFlag instead of a Locale.
     */
    LocaleFlag selectFlag(Locale desiredLocale);
}
