package com.talbeza.android.foxit;

/**
 * An error in accessing a file.
 */
public class FileAccessException extends FoxitException {

    /**
     * Both constructors use the same fixed message text.
     */
    public FileAccessException() {
        super("Error in accessing file");
    }

    public FileAccessException(Throwable cause) {
        super("Error in accessing file", cause);
    }
}
