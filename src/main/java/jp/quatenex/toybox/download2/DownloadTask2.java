/*
 * A cancelable download task carrying its URL, key and cache policy; the manager fills in a cached
 * file or an open stream, and the downloader in use.
 */
package jp.quatenex.toybox.download2;

import java.io.File;
import java.io.InputStream;

import jp.quatenex.toybox.download.CacheState;
import jp.quatenex.toybox.cancel.Cancelable;

public interface DownloadTask2<P> extends Cancelable {

    void setFile(File file);

    void setStream(InputStream stream);

    void setDownloader(Downloader<P> downloader);

    void closeStream();

    CacheState getPolicy();

    File getFile();

    InputStream getStream();

    P getKey();

    String getUrl();

    long getLength();
}
