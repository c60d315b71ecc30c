/*
 * A UriDataSource that serves reads from an MMFileCache where it can and from a wrapped upstream
 * source otherwise. a(DataSpec) records the request, and openSource() tries the cache reader
 * first; if that open throws, it opens the write source, bounded by the cache's next known
 * position. The read method tracks position and remaining bytes, and when the current source stops
 * early it reopens once at the new position, so reading can switch between the cache and upstream.
 * With a null cache, every request goes straight to the write source.
 */
package com.linecorp.multimedia.exocomponents;

import android.net.Uri;

import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.UriDataSource;
import com.linecorp.multimedia.exceptions.MMCacheNotFoundException;

import java.io.IOException;

public class MMCacheDataSource implements UriDataSource {
    private final DataSource cacheSource;
    private final DataSource writeSource;

    private final MMFileCache cache;

    private Uri uri;
    private String key;
    private int flags;
    private long position;
    private long bytesRemaining;

    /**
     * Makes the recursive read in the retry path give up with -1 instead of reopening again.
     */
    private boolean inRetry;
    private DataSource currentSource;
    private DataSpec currentSpec;


    public MMCacheDataSource(MMFileCache cache, DataSource writeSource, boolean ignoreErrors) {
        this.cache = cache;
        this.writeSource = new MMCacheWriteDataSource(writeSource, cache, ignoreErrors);
        this.cacheSource = new MMCacheReadDataSource(cache);
    }

    @Override
    public final String b() {
        // Requires a prior a(DataSpec), since uri is null until then.
        return uri.toString();
    }

    @Override
    public final long a(DataSpec dataSpec) throws IOException {
        try {
            this.uri = dataSpec.a;
            this.flags = dataSpec.g;
            this.key = dataSpec.f;
            this.position = dataSpec.d;
            this.bytesRemaining = dataSpec.e;

            openSource();
            // Returns the requested length as recorded, not a length reported by the source that
            // was opened.
            return dataSpec.e;
        } catch (IOException e) {
            throw e;
        }
    }

    @Override
    public final int a(byte[] buffer, int offset, int readLength) throws IOException {
        try {
            int bytesRead = currentSource.a(buffer, offset, readLength);
            if (bytesRead > 0) {
                position += bytesRead;
                // A remaining length of -1 means unbounded, so only position advances.
                if (bytesRemaining != -1L) {
                    bytesRemaining -= bytesRead;
                    if (bytesRemaining < 0) {
                        throw new IOException("Remaining bytes is less than zero. Maybe over read.");
                    }
                }

                return bytesRead;
            }
            // Retries only when a cache exists, bytes are still expected, and the source that
            // stopped was either the cache or a write read with a bounded positive length.
            if (cache != null && bytesRemaining != 0 && (currentSource == cacheSource || currentSpec.e > 0)) {
                // Try retrying.
                if (!inRetry) {
                    closeSource();
                    openSource();
                    inRetry = true;
                    try {
                        bytesRead = a(buffer, offset, readLength);
                    } finally {
                        inRetry = false;
                    }
                    return bytesRead;
                } else {
                    // Retry failed.
                    return -1;
                }
            }

            return bytesRead;
        } catch (IOException e) {
            throw e;
        }
    }

    @Override
    public final void a() throws IOException {
        try {
            closeSource();
        } catch (IOException e) {
            throw e;
        }
    }

    private void openSource() throws IOException {
        if (cache == null) {
            currentSpec = new DataSpec(uri, position, bytesRemaining, key, flags);
            currentSource = writeSource;
            writeSource.a(currentSpec);
            return;
        }

        try {
            DataSpec cacheSpec = new DataSpec(uri, position, bytesRemaining, key, flags);
            currentSource = cacheSource;
            cacheSource.a(cacheSpec);
            return;
        } catch (IOException e) {
            // Fall back to the write source.
        }

        // Limit the read to the next cached position when it is known.
        long length = bytesRemaining;
        try {
            long nextRegionPosition = cache.getNextPosition(key, position);
            if (length != -1L) {
                // For example, position 1000 with a next cached position of 5000 limits the
                // upstream read to 4000 bytes. When that read ends, the retry reopens at 5000 and
                // tries the cache first again.
                length = Math.min(length, nextRegionPosition - position);
            } else {
                length = nextRegionPosition - position;
            }
        } catch (MMCacheNotFoundException ignored) {}

        currentSpec = new DataSpec(uri, position, length, key, flags);
        currentSource = writeSource;
        writeSource.a(currentSpec);
    }

    private void closeSource() throws IOException {
        if (currentSource == null) {
            return;
        }

        currentSource.a();
        // Clearing the field makes a second close a no-op.
        currentSource = null;
    }
}
