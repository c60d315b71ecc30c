package jp.quatenex.linemanga.android.adapter;

import java.io.IOException;
import java.util.Collection;

/**
 * A source that ChunkedSourceAdapter reads one chunk (page) at a time, off the main thread.
 */
public interface ChunkedSource<T> {

    /**
     * Starts over from the first chunk.
     */
    void reset();

    boolean hasMore();

    Collection<T> loadChunk() throws IOException;
}
