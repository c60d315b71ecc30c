/*
 * Emptiness checks for strings and other character sequences that accept null.
 */
package jp.quatenex.android.commons.lang;

import jp.quatenex.android.commons.annotation.ThreadSafe;

/**
 * 文字列に関するユーティリティクラス<br>
 */
@ThreadSafe
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * 文字列がnullまたは空かどうか
     */
    public static boolean isEmpty(CharSequence str) {
        // The null test comes first, so length() is never called on null; null counts as empty.
        return str == null || str.length() == 0;
    }

    /**
     * 文字列が空でないかどうか
     */
    public static boolean isNotEmpty(CharSequence str) {
        return !isEmpty(str);
    }

}
