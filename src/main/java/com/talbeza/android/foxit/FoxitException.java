package com.talbeza.android.foxit;

/**
 * An error arisen in Foxit library or Foxit's native code.
 */
public abstract class FoxitException extends Exception {

    /**
     * The class is abstract, so concrete subclasses such as FileAccessException are what get
     * thrown.
     */
    public FoxitException() {
    }

    public FoxitException(String message, Throwable cause) {
        super(message, cause);
    }

    public FoxitException(String message) {
        super(message);
    }
}
