/*
 * Adapts an InputStream to positional reads by marking it at construction. Each call resets to
 * that mark and skips forward to the requested offset, so offsets are absolute. The wrapped stream
 * must support mark and reset, and length relies on available() reporting every byte after the
 * reset.
 */
package jp.velvaro.mdbooks.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;

final class InputStreamContentStream extends AbstractContentStream {

    private InputStream stream;

    public InputStreamContentStream(InputStream stream) {
        this.stream = stream;
        this.stream.mark(0);
    }

    @Override
    public long length() throws IOException {
        synchronized (this) {
            if (stream == null) {
                throw new ClosedChannelException();
            }
            // Rewinds so that available counts from the start.
            stream.reset();
            return stream.available();
        }
    }

    @Override
    public int read(ByteBuffer dst, long position) throws IOException {
        synchronized (this) {
            if (stream == null) {
                throw new ClosedChannelException();
            }
            stream.reset();
            stream.skip(position);
            int read = stream.read(dst.array(), dst.position(), dst.remaining());
            ((Buffer) dst).position(dst.position() + Math.max(read, 0));
            return read;
        }
    }

    @Override
    public void close() {
        synchronized (this) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignore) {
                } finally {
                    // Set to null even if close fails, so later calls throw
                    // ClosedChannelException.
                    stream = null;
                }
            }
        }
    }
}
