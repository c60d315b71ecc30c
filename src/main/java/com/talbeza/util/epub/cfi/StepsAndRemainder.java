package com.talbeza.util.epub.cfi;

import java.util.List;

/** Steps along the path described by a CFI and its remainder.
 * This class is returned by CFIParser.parse. */
public final class StepsAndRemainder {
    public final List<Step> steps;
    public final String remainder;

    public StepsAndRemainder(final List<Step> steps, final String remainder) {
        // The remainder must be non-null but may be empty. Steps are stored as given, with no null
        // check.
        if (remainder == null) {
            throw new NullPointerException();
        }
        this.steps = steps;
        this.remainder = remainder;
    }
}
