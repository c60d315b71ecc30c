/*
 * A checked exception that MMCacheDataSource catches from the cache's next-position lookup,
 * keeping its requested read length.
 */
package com.linecorp.multimedia.exceptions;

public class MMCacheNotFoundException extends Exception {
    public MMCacheNotFoundException() {
        super();
    }

    public MMCacheNotFoundException(String message) {
        super(message);
    }
}
