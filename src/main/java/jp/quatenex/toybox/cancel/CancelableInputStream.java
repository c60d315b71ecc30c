/*
 * Wraps a stream so that reads and available() fail with CancelException once the given Cancelable
 * reports cancellation. A null canceller never cancels.
 */
package jp.quatenex.toybox.cancel;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Canceler 지원 InputStream
 */
public class CancelableInputStream extends FilterInputStream {

    private final Cancelable canceller;

    public CancelableInputStream(InputStream in, Cancelable canceller) {
        super(in);
        this.canceller = canceller;
    }

    public int available() throws IOException {
        checkCanceled();
        return super.available();
    }

    public int read() throws IOException {
        checkCanceled();
        return super.read();
    }

    public int read(byte[] buffer) throws IOException {
        checkCanceled();
        return super.read(buffer);
    }

    public int read(byte[] buffer, int offset, int byteCount) throws IOException {
        checkCanceled();
        return super.read(buffer, offset, byteCount);
    }

    /**
     * Runs before each delegated call, so a cancel takes effect at the next read; it does not
     * interrupt a read that is already blocked.
     */
    private void checkCanceled() throws IOException {
        if (canceller != null && canceller.isCanceled()) {
            throw new CancelException();
        }
    }
}
