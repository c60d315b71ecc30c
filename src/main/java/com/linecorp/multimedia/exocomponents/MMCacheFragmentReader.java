/*
 * Opens a fragment's file for reading at an absolute stream position. The constructor rejects
 * invalid fragments and positions outside the fragment's written bytes, then skips the stream
 * forward to the matching offset. MMCacheReadDataSource reads inputStream directly and advances
 * position itself, bounded by fragmentLength. release detaches the reader from its fragment once
 * and then closes the stream.
 */
package com.linecorp.multimedia.exocomponents;

import com.linecorp.multimedia.exceptions.MMCacheInvalidException;
import com.linecorp.multimedia.exceptions.MMCacheWrongPositionAccessException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reader class of MMCacheFragment
 */
public final class MMCacheFragmentReader {
    /**
     * Length captured at open; MMCacheReadDataSource caps reads at this value even if the fragment
     * grows later.
     */
    final long fragmentLength;
    long position;

    private MMCacheFragment fragment;
    InputStream inputStream;

    MMCacheFragmentReader(MMCacheFragment fragment, long position) throws MMCacheInvalidException, MMCacheWrongPositionAccessException, IOException {
        MMCacheInvalidException exception = fragment.checkValidity();
        if (exception != null) {
            throw exception;
        }

        this.fragment = fragment;
        this.inputStream = new FileInputStream(fragment.file);
        this.fragmentLength = fragment.length;

        // lastAccessTime is used here as the fragment's start offset. With start 1000 and length
        // 500, position 1200 gives offset 200, while 999 or 1500 is rejected.
        long pos = position - fragment.lastAccessTime;
        if (pos < 0 || pos >= this.fragmentLength) {
            throw new MMCacheWrongPositionAccessException("CacheFragment read position is wrong.");
        }

        if (pos > 0) {
            inputStream.skip(pos);
        }

        this.position = pos;
    }

    final void release() throws IOException {
        // Each field is cleared before use, so a second release call does nothing.
        if (this.fragment != null) {
            MMCacheFragment fragment = this.fragment;
            this.fragment = null;
            fragment.releaseReader(this);
        }

        if (this.inputStream != null) {
            InputStream input = this.inputStream;
            this.inputStream = null;
            input.close();
        }
    }
}
