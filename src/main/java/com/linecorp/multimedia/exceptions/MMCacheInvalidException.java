/*
 * A checked exception that MMCacheFragment.checkValidity returns, rather than throws, to say why a
 * fragment can't be used.
 */
package com.linecorp.multimedia.exceptions;

public class MMCacheInvalidException extends Exception {
    public MMCacheInvalidException() {
        super();
    }

    public MMCacheInvalidException(String message) {
        super(message);
    }
}
