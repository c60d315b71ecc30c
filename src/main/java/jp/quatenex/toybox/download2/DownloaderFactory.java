/*
 * Builds a Downloader for a given URL, key and cache policy.
 */
package jp.quatenex.toybox.download2;

import jp.quatenex.toybox.download.CacheState;

public interface DownloaderFactory<P> {

    Downloader<P> createDownloader(String url, P key, CacheState policy);
}
