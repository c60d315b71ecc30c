/*
 * Creates download tasks from a URL, key and cache policy, fills them with a file or stream, and
 * releases them.
 */
package jp.quatenex.toybox.download2;

import java.io.IOException;

import jp.quatenex.toybox.download.CacheState;
import jp.quatenex.toybox.cancel.CancelException;

public interface DownloadManager<P> {

    DownloadTask2<P> createTask(String url, P key, CacheState policy);

    void release(DownloadTask2<P> task);

    void download(DownloadTask2<P> task) throws CancelException, IOException;
}
