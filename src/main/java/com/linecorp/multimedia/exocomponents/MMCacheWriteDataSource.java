/*
 * Reads from an upstream DataSource and copies each chunk it returns into the file cache under
 * dataSpec.f. Opening works out an expiry time: from HTTP Cache-Control headers when dataSpec.c is
 * 0, otherwise from the fragment already cached at 0. Caching is switched off for this open when
 * that yields -1. Writes go through one MMCacheFragmentWriter at a time, and when data passes
 * fragmentEnd the writer is released and a new fragment is opened at that boundary. Cache failures
 * surface as IOException unless ignoreErrors is set, in which case upstream data still flows.
 */
package com.linecorp.multimedia.exocomponents;

import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.HttpDataSource;
import com.google.android.exoplayer.util.Assertions;
import com.linecorp.multimedia.exceptions.MMCacheAccessSyncException;
import com.linecorp.multimedia.exceptions.MMCacheAlreadyExistException;
import com.linecorp.multimedia.exceptions.MMCacheInvalidException;
import com.linecorp.multimedia.exceptions.MMCacheNotFoundException;
import com.linecorp.multimedia.exceptions.MMCacheWrongPositionAccessException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Write DataSource class
 */
public final class MMCacheWriteDataSource implements DataSource {

    private final DataSource upstream;
    private final MMFileCache cache;
    private final boolean ignoreErrors;

    private MMCacheFragmentWriter writer;
    private long dataPosition;
    private long bytesRead;
    /**
     * Absolute end of the current fragment. 0 means no fragment was tried yet; after a failed open
     * it marks how far data passes through uncached.
     */
    private long fragmentEnd;
    private long expireTime;
    /**
     * Null whenever caching is off for the current open, which makes a(byte[], int, int) pass data
     * through untouched.
     */
    private String cacheKey;

    public MMCacheWriteDataSource(DataSource upstream, MMFileCache cache, boolean ignoreErrors) {
        this.upstream = Assertions.checkNotNull(upstream);
        this.cache = cache;
        this.ignoreErrors = ignoreErrors;
    }

    @Override
    public final long a(DataSpec dataSpec) throws IOException {
        if (this.cache != null && !this.cache.available && !this.ignoreErrors) {
            MMCacheNotFoundException notFoundException = new MMCacheNotFoundException("Cache is not available in MMCacheWriteDataSource.");
            throw new IOException(notFoundException);
        }

        long dataLength = this.upstream.a(dataSpec);
        // When e is -1 and upstream reported a positive value, a copy of the DataSpec is built
        // with that value in place of e.
        if (dataSpec.e == -1L && dataLength > 0) {
            dataSpec = new DataSpec(dataSpec.a, dataSpec.c, dataSpec.d, dataLength, dataSpec.f, dataSpec.g);
        }
        this.cacheKey = dataSpec.f;

        this.dataPosition = dataSpec.c;
        this.bytesRead = 0;
        this.fragmentEnd = 0;
        this.expireTime = -1;

        if (this.cache != null) {
            if (dataSpec.c == 0) {
                this.expireTime = getExpireTime(this.upstream);
            } else {
                // Later opens reuse the value stored on the fragment starting at 0, so fragments
                // written from this open inherit it; -1 comes back when no such fragment exists.
                this.expireTime = this.cache.getContentLength(this.cacheKey);
            }
        }

        // expireTime can only be 0 when cache is non-null, so cacheTtl can be read here; with a
        // null cache it stays -1 and caching is disabled.
        if (this.expireTime == 0) {
            this.expireTime = System.currentTimeMillis() + this.cache.cacheTtl;
        } else if (this.expireTime == -1) {
            this.cacheKey = null;
        }

        if (this.cacheKey != null) {
            try {
                closeFragment();
                openFragment(this.dataPosition);
            } catch (Exception e) {
                handleError(e);
                closeFragmentQuietly();
            }
        }

        return dataLength;
    }

    @Override
    public final int a(byte[] buffer, int offset, int readLength) throws IOException {
        int readCount = this.upstream.a(buffer, offset, readLength);

        if (this.cacheKey != null) {
            if (readCount > 0) {
                writeToCache(this.bytesRead, buffer, offset, readCount);
            }
        }

        this.bytesRead += readCount;
        return readCount;
    }

    @Override
    public final void a() throws IOException {
        try {
            if (this.cacheKey != null) {
                closeFragmentQuietly();
            }
        } finally {
            this.upstream.a();
        }
    }

    private void writeToCache(long bytesRead, byte[] buffer, int offset, int count) throws IOException {
        if (count <= 0) {
            return;
        }

        try {
            if (this.writer == null) {
                // Without a writer, writeAcrossFragments opens one only once the data crosses
                // fragmentEnd.
                writeAcrossFragments(bytesRead, buffer, offset, count);
                return;
            }

            // write returns how many of the chunk's bytes are now in the file, counting bytes that
            // were already there; any rest belongs to the next fragment.
            int result = this.writer.write(this.dataPosition + bytesRead, buffer, offset, count);
            bytesRead += result;
            count -= result;

            if (count > 0) {
                writeAcrossFragments(bytesRead, buffer, offset + result, count);
            }
        } catch (Exception e) {
            handleError(e);
            closeFragmentQuietly();
        }
    }

    private void closeFragmentQuietly() throws IOException {
        try {
            closeFragment();
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * With ignoreErrors set, errors are dropped and streaming carries on without caching.
     * Otherwise IOExceptions are rethrown as they are and other exceptions are wrapped.
     */
    private void handleError(Exception ex) throws IOException {
        if (!this.ignoreErrors) {
            if (ex instanceof IOException) {
                throw (IOException) ex;
            } else {
                throw new IOException(ex);
            }
        }
    }

    private void writeAcrossFragments(long bytesRead, byte[] buffer, int offset, int count) throws MMCacheInvalidException, MMCacheNotFoundException, MMCacheAccessSyncException, IOException, MMCacheWrongPositionAccessException, MMCacheAlreadyExistException {
        if (this.fragmentEnd <= 0) {
            return;
        }

        // Example: dataPosition 0, fragmentEnd 1048576, bytesRead 1048576 and count 424 give end
        // 1049000, exceededCount 424 and internalCount 0. A fragment is therefore opened at
        // 1048576, and the recursive call writes the 424 bytes there.
        long end = this.dataPosition + bytesRead + count;
        if (end <= this.fragmentEnd) {
            return;
        }

        int exceededCount = (int) (end - this.fragmentEnd);
        int internalCount = count - exceededCount;

        long internalBytesRead = bytesRead + internalCount;
        closeFragment();
        openFragment(this.dataPosition + internalBytesRead);

        writeToCache(internalBytesRead, buffer, offset + internalCount, exceededCount);
    }

    private void openFragment(long position) throws MMCacheAlreadyExistException, MMCacheAccessSyncException, MMCacheWrongPositionAccessException, IOException, MMCacheNotFoundException, MMCacheInvalidException {
        try {
            this.writer = this.cache.openWriter(this.cacheKey, position, this.expireTime);
            this.fragmentEnd = this.writer.getEndPosition();
        } catch (Exception e) {
            this.writer = null;
            // On failure, fragmentEnd moves one maxFragmentLength ahead, so writeAcrossFragments
            // retries only after that much data has passed.
            this.fragmentEnd = position + this.cache.maxFragmentLength;
            throw e;
        }
    }

    private void closeFragment() throws IOException {
        if (this.writer == null) {
            return;
        }

        MMCacheFragmentWriter writer = this.writer;
        this.writer = null;

        try {
            this.cache.releaseWriter(writer);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Returns an absolute expiry in milliseconds from a max-age directive. It returns -1 for
     * max-age of 0 or less, or for no-cache or no-store. It returns 0 when the source is not HTTP
     * or has no Cache-Control header, and the caller turns 0 into the default TTL.
     */
    private static long getExpireTime(DataSource dataSource) {
        long now = System.currentTimeMillis();
        long expireTime = 0;

        if (dataSource instanceof HttpDataSource) {
            Map<String, List<String>> headerMap = ((HttpDataSource) dataSource).getResponseHeaders();
            List<String> cacheControlValues;
            try {
                cacheControlValues = headerMap.get("Cache-Control");

                if (cacheControlValues == null) {
                    cacheControlValues = headerMap.get("cache-control");
                }
            } catch (Exception ex) {
                return 0;
            }

            if (cacheControlValues == null) {
                return 0;
            }

            try {
                for (String cacheControlValue : cacheControlValues) {
                    String[] cacheControlValueArray = cacheControlValue.split(",");
                    for (String value : cacheControlValueArray) {
                        value = value.trim();
                        if (value.startsWith("max-age")) {
                            String maxAgeString = value.substring(value.indexOf('=') + 1);
                            // Example: "public, max-age=600" gives now plus 600000. A value that
                            // does not parse throws into the outer catch, which keeps the result
                            // reached so far.
                            long maxAge = Long.valueOf(maxAgeString) * 1000;

                            expireTime = maxAge > 0 ? now + maxAge : -1;
                            // break leaves only the directive loop, so a later header value can
                            // still replace the result.
                            break;
                        } else if (value.startsWith("no-cache") || value.startsWith("no-store")) {
                            expireTime = -1;
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
                // malformed header: keep what was parsed so far
            }
        }

        return expireTime;
    }

}
