/*
 * An unchecked exception that wraps an allocation failure, with a helper that spots out-of-memory
 * conditions anywhere in a cause chain.
 */
package com.linecorp.multimedia.exceptions;

public class MMOutOfMemoryException extends RuntimeException {
    /**
     * Walks the cause chain and returns true at the first link that is this type or an
     * OutOfMemoryError; a null argument gives false.
     */
    public static boolean isOutOfMemory(Throwable e) {
        while (e != null) {
            if (e instanceof MMOutOfMemoryException || e instanceof OutOfMemoryError) {
                return true;
            }

            e = e.getCause();
            if (e == null) {
                return false;
            }
        }

        return false;
    }

    public MMOutOfMemoryException() {
        super();
    }

    public MMOutOfMemoryException(Throwable cause) {
        super(cause);
    }
}
