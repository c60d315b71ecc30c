/*
 * Appends bytes to a fragment's file and tracks how many bytes it holds against the fragment's
 * writeLimit. The constructor rejects a position that would leave a gap after the written data,
 * and a fragment that is already full, then opens the file in append mode. write maps an absolute
 * position onto the file's end, drops bytes already stored and clamps to the limit. release hands
 * the writer back through commitWriter before closing the stream.
 */
package com.linecorp.multimedia.exocomponents;

import com.linecorp.multimedia.exceptions.MMCacheInvalidException;
import com.linecorp.multimedia.exceptions.MMCacheWrongPositionAccessException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writer class of MMCacheFragment
 */
public final class MMCacheFragmentWriter {
    private final long fragmentStart;
    private final long maxLength;

    /**
     * Bytes currently in the file; the constructor and the clamp in write keep it at or below
     * maxLength.
     */
    long length;

    private MMCacheFragment fragment;
    private OutputStream outputStream;

    MMCacheFragmentWriter(MMCacheFragment fragment, long position) throws MMCacheInvalidException, MMCacheWrongPositionAccessException, IOException {
        MMCacheInvalidException exception = fragment.checkValidity();
        if (exception != null) {
            throw exception;
        }

        this.fragmentStart = fragment.lastAccessTime;
        this.maxLength = fragment.writeLimit;
        this.length = fragment.length;

        if (this.fragmentStart + this.length < position) {
            throw new MMCacheWrongPositionAccessException("CacheFragment write position is wrong.");
        }

        if (this.length >= this.maxLength) {
            throw new MMCacheWrongPositionAccessException("CacheFragment is full writing.");
        }

        this.fragment = fragment;
        this.outputStream = new FileOutputStream(fragment.file, true);
    }

    /**
     * Absolute position where this fragment must end; MMCacheWriteDataSource uses it as the point
     * to switch fragments.
     */
    public final long getEndPosition() {
        return this.fragmentStart + this.maxLength;
    }

    public final int write(long position, byte[] buffer, int offset, int count) throws IOException, MMCacheWrongPositionAccessException {
        if (this.fragmentStart > position) {
            throw new MMCacheWrongPositionAccessException("Writing position is wrong.");
        }

        // skip counts the caller's bytes that are already in the file. With start 1000, length
        // 200, position 1150 and count 100, skip is 50, so 50 bytes from offset+50 are written and
        // 100 is returned.
        long skip = this.fragmentStart + this.length - position;
        int newOffset = (int) (offset + skip);
        int newCount = (int) (count - skip);
        if (skip < 0 || buffer.length < (newOffset + newCount)) {
            throw new MMCacheWrongPositionAccessException("Recalculated writing position is wrong.");
        }

        // With maxLength 240 and length 200, a newCount of 50 is cut to 40 and the result becomes
        // 90, which tells the caller how much of its chunk is now stored.
        if (this.length + newCount > this.maxLength) {
            newCount = (int) (this.maxLength - this.length);
        }

        if (newCount > 0) {
            this.outputStream.write(buffer, newOffset, newCount);
            this.length += newCount;
        }

        // When skip exceeds count, newCount is negative, nothing is written and the result still
        // equals count, because the whole chunk is already stored.
        int result = (int) (newCount + skip);
        if (result > 0) {
            return result;
        } else if (result == 0) {
            throw new MMCacheWrongPositionAccessException("Already wrote full.");
        } else {
            throw new MMCacheWrongPositionAccessException("Recalculated writing position is wrong.");
        }
    }

    final void release() throws IOException {
        if (this.fragment != null) {
            MMCacheFragment writeFragment = this.fragment;
            this.fragment = null;
            writeFragment.commitWriter(this);
        }

        if (this.outputStream != null) {
            OutputStream output = this.outputStream;
            this.outputStream = null;
            output.close();
        }
    }
}
