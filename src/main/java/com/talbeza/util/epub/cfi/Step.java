package com.talbeza.util.epub.cfi;

/** A step along a path described by a CFI. */
public final class Step {
    /** The 1-based index of the node. */
    public final int index;
    /** The assertion on the element, or null if none was specified. */
    public final String assertion;

    public Step(final int index, final String assertion) {
        // Indices start at 1. Zero or negative values throw IndexOutOfBoundsException, not
        // CFISyntaxException.
        if (index <= 0) {
            throw new IndexOutOfBoundsException();
        }
        this.index = index;
        this.assertion = assertion;
    }
}
