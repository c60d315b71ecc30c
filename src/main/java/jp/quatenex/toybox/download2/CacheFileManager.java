/*
 * Declares the cache-file operations the download manager relies on: deriving a lock key from a
 * URL, finding or creating the cached file, giving out a partial file to download into, and
 * reporting storage state, where non-zero is treated as not writable.
 */
package jp.quatenex.toybox.download2;

import java.io.File;
import java.io.IOException;

/**
 * @param <P> ダウンロード引数
 */
public interface CacheFileManager<P> {

    String getCacheKey(String url);

    boolean deleteCacheFile(String url, P key) throws IOException;

    File getPartialFile(String url) throws IOException;

    int getStorageState();

    /**
     * 対象ファイルを削除
     *
     * @param url
     * @param key
     */
    boolean removeFile(String url, P key);

    File findFile(String url, P key)
            throws IOException;

    File createFile(String url, P key)
            throws IOException;
}
