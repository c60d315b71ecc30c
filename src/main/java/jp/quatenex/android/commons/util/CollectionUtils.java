/*
 * Emptiness checks for collections that accept null, so callers need no separate null test.
 */
package jp.quatenex.android.commons.util;

import java.util.Collection;

import jp.quatenex.android.commons.annotation.ThreadSafe;

/**
 * {@link Collection}に関するユーティリティクラス<br>
 */
@ThreadSafe
public final class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * コレクションがnullまたは空かどうか
     */
    public static boolean isEmpty(Collection<?> collection) {
        // The null test runs first, so isEmpty() is called only on a real collection; null reports
        // empty.
        return collection == null || collection.isEmpty();
    }

    /**
     * コレクションに要素があるかどうか
     */
    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

}
