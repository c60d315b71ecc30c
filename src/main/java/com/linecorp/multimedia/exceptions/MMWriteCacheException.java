/*
 * A checked exception that can wrap an underlying cause together with a detail message.
 */
package com.linecorp.multimedia.exceptions;

public class MMWriteCacheException extends Exception {
    public MMWriteCacheException() {
        super();
    }

    public MMWriteCacheException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
