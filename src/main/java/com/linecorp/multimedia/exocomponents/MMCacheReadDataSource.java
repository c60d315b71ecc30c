/*
 * Serves reads from one cached fragment at a time. a(DataSpec) opens a reader through
 * MMFileCache.openReader, passing dataSpec.f as the key and dataSpec.c as the position. a(byte[],
 * int, int) reads from that reader's stream, and a() hands the reader back to the cache. A new
 * open is refused until the previous reader is released.
 */
package com.linecorp.multimedia.exocomponents;

import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;

import java.io.IOException;

/**
 * Read DataSource class
 */
public final class MMCacheReadDataSource implements DataSource {

    private final MMFileCache cache;

    private MMCacheFragmentReader reader;

    public MMCacheReadDataSource(MMFileCache cache) {
        this.cache = cache;
    }

    @Override
    public final long a(DataSpec dataSpec) throws IOException {
        if (this.reader != null) {
            throw new IOException("MMCacheReadDataSource Last one is not closed before.");
        }

        if (dataSpec.f == null) {
            throw new IOException("MMCacheReadDataSource Cache key is null.");
        }

        try {
            this.reader = this.cache.openReader(dataSpec.f, dataSpec.c);
        } catch (Exception e) {
            throw new IOException(e);
        }

        return dataSpec.e;
    }

    @Override
    public final int a(byte[] buffer, int offset, int readLength) throws IOException {
        if (this.reader == null) {
            throw new IOException("Reader is null.");
        }

        MMCacheFragmentReader reader = this.reader;
        // Reads stop at the fragment's end. With fragmentLength 1000, position 990 and readLength
        // 64, only 10 bytes are requested; at position 1000 the method returns -1.
        long end = reader.position + readLength;
        if (end > reader.fragmentLength) {
            readLength = (int) (readLength - (end - reader.fragmentLength));
            if (readLength <= 0) {
                return -1;
            }
        }
        int count = reader.inputStream.read(buffer, offset, readLength);
        reader.position += count;
        return count;
    }

    @Override
    public final void a() {
        if (this.reader != null) {
            try {
                MMCacheFragmentReader reader = this.reader;
                // The field is cleared first so the reader is released only once; release failures
                // are dropped.
                this.reader = null;
                this.cache.releaseReader(reader);
            } catch (IOException e) {}
        }
    }
}
