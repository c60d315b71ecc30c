/*
 * A plain checked exception with an optional message and no state or behavior of its own.
 */
package com.linecorp.multimedia.exceptions;

public class MMCacheAlreadyExistException extends Exception {
    public MMCacheAlreadyExistException() {
        super();
    }

    public MMCacheAlreadyExistException(String message) {
        super(message);
    }
}
