/*
 * Adapts an Android MemoryFile to OutputStream, writing sequentially from file offset 0 and
 * tracking the next offset in position.
 */
package com.talbeza.android.nfbookreader;

import android.os.MemoryFile;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.OutputStream;

public final class MemoryFileOutputStream extends OutputStream {
    private final MemoryFile file;
    private int position;
    private byte[] buffer;

    public MemoryFileOutputStream(MemoryFile file) {
        this.file = Preconditions.checkNotNull(file);
    }

    @Override
    public final void write(byte[] buffer, int offset, int length) throws IOException {
        // Writes length bytes from buffer at offset into the file at position, then advances
        // position; for example, two 10-byte writes land at 0 and 10.
        this.file.writeBytes(buffer, offset, this.position, length);
        this.position += length;
    }

    @Override
    public final void write(int oneByte) throws IOException {
        if (this.buffer == null) {
            this.buffer = new byte[1];
        }

        this.buffer[0] = (byte) oneByte;
        // OutputStream.write(byte[]) passes the one-element buffer on as offset 0 and length 1, so
        // single bytes use the same position logic.
        this.write(this.buffer);
    }
}
