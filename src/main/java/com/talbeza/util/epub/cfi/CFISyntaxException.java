package com.talbeza.util.epub.cfi;

/** Indicates the CFI passed to CFIParser.parse contains syntax errors. */
public class CFISyntaxException extends Exception {
    public CFISyntaxException() { }
    /**
     * Wraps the NumberFormatException raised while reading a step index.
     */
    public CFISyntaxException(final Throwable cause) { super(cause); }
}
