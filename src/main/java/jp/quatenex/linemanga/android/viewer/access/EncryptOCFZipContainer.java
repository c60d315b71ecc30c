/*
 * Adapts a decrypting ContentReader to the OCF container interface, so EPUB code can read entries
 * of a DRM-protected book from a file or from an in-memory stream. Each constructor builds the
 * reader from its source and key and opens it right away, so openEntry and getEntrySize work until
 * close releases the reader.
 */
package jp.quatenex.linemanga.android.viewer.access;

import com.talbeza.util.epub.AbstractOCFContainer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import jp.velvaro.mdbooks.io.ContentReader;
import jp.velvaro.mdbooks.io.ContentReaderFactory;
import jp.quatenex.linemanga.android.epub.ContentMemoryStream;

public class EncryptOCFZipContainer extends AbstractOCFContainer {
    public ContentReader reader;

    public EncryptOCFZipContainer(File file, byte[] drmKey) throws IOException {
        this.reader = ContentReaderFactory.createReader(file, drmKey);
        this.reader.open();
    }

    public EncryptOCFZipContainer(ContentMemoryStream stream, byte[] drmKey) throws IOException {
        this.reader = ContentReaderFactory.createReader(stream, drmKey);
        this.reader.open();
    }

    // Size of the entry, taken from the bytes available on its decrypted stream
    @Override
    public final long getEntrySize(String entryName) throws IOException {
        if (this.reader == null) {
            return 0L;
        }
        // Each call asks the reader for a fresh stream, so measuring an entry costs a separate
        // open. A null reader or a missing entry gives 0, and the finally block closes the stream
        // even if available() throws.
        InputStream stream = this.reader.getItemStream(entryName);
        if (stream == null) {
            return 0L;
        }
        try {
            return stream.available();
        } finally {
            stream.close();
        }
    }

    // Opens the decrypted stream of the entry
    @Override
    public final InputStream openEntry(String entryName) throws IOException {
        if (this.reader == null) {
            return null;
        }
        // The caller owns the returned stream and must close it. It can be null, which is the same
        // case getEntrySize turns into 0.
        return this.reader.getItemStream(entryName);
    }

    @Override
    public void close() throws IOException {
        if (this.reader != null) {
            this.reader.close();
        }
    }
}
