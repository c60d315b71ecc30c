/*
 * A plain checked exception that carries an optional message and holds no other state.
 */
package com.linecorp.multimedia.exceptions;

public class MMCacheWrongPositionAccessException extends Exception {
    public MMCacheWrongPositionAccessException() {
        super();
    }

    public MMCacheWrongPositionAccessException(String message) {
        super(message);
    }
}
