/*
 * Builds the locale for the chosen manga region from the country and language stored in PrefUtils.
 */
package jp.quatenex.linemanga.android.utils;

import android.content.Context;
import android.text.TextUtils;

import java.util.Locale;

import jp.quatenex.linemanga.android.LineManga;

public class LineMangaRegionUtils
{
    static public Locale getRegionLocale() {
        Context context = LineManga.getInstance();
        PrefUtils prefUtils = PrefUtils.getInstance(context);
        String country = prefUtils.getLineMangaRegion();
        String language = prefUtils.getRegionLanguage();

        Locale locale;
        // Both parts must be non-empty, and TextUtils counts null as empty. Country "JP" with
        // language "ja" gives ja_JP; a country with no language falls back to the device default.
        if (!TextUtils.isEmpty(country) && !TextUtils.isEmpty(language)) {
            locale = new Locale(language, country);
        } else {
            locale = Locale.getDefault();
        }
        return locale;
    }
}
