/*
 * A process-wide cache of book lists keyed by string. It holds at most 32 lists and evicts the
 * least recently used one when full. The single instance is created on the first getInstance call,
 * and get logs hits and returns null on a miss.
 */
package jp.quatenex.linemanga.android.utils;

import android.support.v4.util.LruCache;

import java.util.List;

import jp.quatenex.linemanga.android.data.Book;

public class BookListCache {
    private static BookListCache instance;
    /**
     * sizeOf is not overridden, so each entry counts as 1 and the limit is 32 lists, however long
     * each list is.
     */
    private LruCache<String, List<Book>> cache = new LruCache<String, List<Book>>(32);

    private BookListCache() {
    }

    public static BookListCache getInstance() {
        if (instance == null) {
            instance = new BookListCache();
        }
        return instance;
    }

    public final List<Book> get(String key) {
        List<Book> result = cache.get(key);
        if (result != null) {
            DebugLog.log("CACHE HIT:%s", key);
        }
        return result;
    }

    /**
     * Returns the list previously stored under the key, or null if there was none. LruCache
     * rejects null keys and values.
     */
    public final List<Book> put(String key, List<Book> value) {
        return cache.put(key, value);
    }
}
