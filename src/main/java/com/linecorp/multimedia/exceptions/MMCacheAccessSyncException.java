/*
 * A checked exception with an optional message, which MMCacheFragment.delete throws while the
 * fragment still has a reader or writer.
 */
package com.linecorp.multimedia.exceptions;

public class MMCacheAccessSyncException extends Exception {
    public MMCacheAccessSyncException() {
        super();
    }

    public MMCacheAccessSyncException(String message) {
        super(message);
    }
}
