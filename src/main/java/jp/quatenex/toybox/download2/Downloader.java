/*
 * A cancelable downloader for one resource: it writes the body to a file, or opens a stream that
 * is later closed through it, and reports content length.
 */
package jp.quatenex.toybox.download2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import jp.quatenex.toybox.cancel.Cancelable;

/**
 * @param <P> ダウンロード引数
 */
public interface Downloader<P> extends Cancelable {

    void downloadToFile(File outputFile) throws IOException;

    void close(InputStream downloadStream);

    InputStream openStream() throws IOException;

    long getContentLength();
}
