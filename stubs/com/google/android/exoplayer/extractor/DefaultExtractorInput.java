// Stand-in for ExoPlayer r1 (com.google.android.exoplayer, not served; only 2.x is): the members
// that com.linecorp.multimedia calls or implements, by the (minified) names it uses them.
package com.google.android.exoplayer.extractor;

import com.google.android.exoplayer.upstream.DataSource;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

/** An ExtractorInput on an open DataSource. */
public final class DefaultExtractorInput implements ExtractorInput {
    private final DataSource dataSource;
    private long position;
    private byte[] peeked = new byte[0];

    public DefaultExtractorInput(DataSource dataSource, long position, long length) {
        this.dataSource = dataSource;
        this.position = position;
    }

    @Override
    public void a(int length) throws IOException {
        int fromPeek = Math.min(length, peeked.length);
        peeked = Arrays.copyOfRange(peeked, fromPeek, peeked.length);
        byte[] scratch = new byte[4096];
        int remaining = length - fromPeek;
        position += fromPeek;
        while (remaining > 0) {
            int read = dataSource.a(scratch, 0, Math.min(scratch.length, remaining));
            if (read == -1) {
                throw new EOFException();
            }
            remaining -= read;
            position += read;
        }
    }

    @Override
    public void c(byte[] target, int offset, int length) throws IOException {
        while (peeked.length < length) {
            byte[] more = Arrays.copyOf(peeked, length);
            int read = dataSource.a(more, peeked.length, length - peeked.length);
            if (read == -1) {
                throw new EOFException();
            }
            peeked = Arrays.copyOf(more, peeked.length + read);
        }
        System.arraycopy(peeked, 0, target, offset, length);
    }

    @Override
    public void a() {
        // what was peeked stays buffered and is read first
    }

    @Override
    public long b() {
        return position;
    }
}
