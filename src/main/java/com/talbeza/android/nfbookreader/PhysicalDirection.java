/*
 * Screen directions, each flagged horizontal (LEFT, RIGHT) or vertical (UP, DOWN).
 */
package com.talbeza.android.nfbookreader;

public enum PhysicalDirection {
    LEFT(true), RIGHT(true), UP(false), DOWN(false);

    public final boolean horizontal;

    PhysicalDirection(boolean horizontal) {
        this.horizontal = horizontal;
    }
}
