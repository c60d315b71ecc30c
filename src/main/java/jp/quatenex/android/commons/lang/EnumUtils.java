package jp.quatenex.android.commons.lang;

import java.util.Locale;

import jp.quatenex.android.commons.annotation.ThreadSafe;

/**
 * {@link Enum}に関するユーティリティクラス<br>
 *
 */
@ThreadSafe
public final class EnumUtils {

    /**
     * constructor<br>
     * インスタンスの生成を禁止
     */
    private EnumUtils() {
    }

    /**
     * 文字列からEnum値を取得する<br>
     * nameは内部的にすべて小文字でEnum値を取得する場合に利用<br>
     *
     * @param clazz Enumクラス
     * @param name  小文字に変換したEnumの値
     * @param defaultValue デフォルトのEnum値を設定
     * @return 取得したEnum
     */
    public static <T extends Enum<T>> T lowerCaseValueOf(final Class<T> clazz, final String name,
            final T defaultValue) {
        return valueOf(clazz, name, defaultValue, 'L');
    }

    /**
     * 文字列からEnum値を取得する<br>
     * nameは内部的にすべて大文字でEnum値を取得する場合に利用<br>
     *
     * @param clazz Enumクラス
     * @param name 大文字に変換したEnumの値
     * @param defaultValue デフォルトのEnum値を設定
     * @return 取得したEnum
     */
    public static <T extends Enum<T>> T upperCaseValueOf(final Class<T> clazz, final String name,
                                                         final T defaultValue) {
        return valueOf(clazz, name, defaultValue, 'U');
    }

    /**
     * 文字列からEnum値を取得する<br>
     *
     * @param clazz Enumクラス
     * @param name  Enumの値
     * @param defaultValue デフォルトのEnum値を設定
     * @return 取得したEnum
     */
    public static <T extends Enum<T>> T valueOf(final Class<T> clazz, final String name,
            final T defaultValue) {
        return valueOf(clazz, name, defaultValue, ' ');
    }
    /**
     * 文字列からEnum値を取得する<br>
     *
     * @param clazz Enumクラス
     * @param name  Enumの値
     * @param defaultValue デフォルトのEnum値を設定
     * @return 取得したEnum
     */
    private static <T extends Enum<T>> T valueOf(final Class<T> clazz, final String name,
            final T defaultValue, final char caseType) {
        if (StringUtils.isEmpty(name)) {
            return defaultValue;
        }
        String convertEnumCaseName = name;
        switch (caseType) {
        case 'L':
            convertEnumCaseName = convertEnumCaseName.toLowerCase(Locale.ENGLISH);
            break;
        case 'U':
            convertEnumCaseName = convertEnumCaseName.toUpperCase(Locale.ENGLISH);
            break;
        default:
            break;
        }
        try {
            return Enum.valueOf(clazz, convertEnumCaseName);
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
