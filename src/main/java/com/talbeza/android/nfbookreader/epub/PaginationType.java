/*
 * Chooses a pagination type from two flags: NONE when pagination is not allowed, otherwise
 * TOP_TO_BOTTOM for vertical writing and RIGHT_TO_LEFT for horizontal.
 */
package com.talbeza.android.nfbookreader.epub;

/**
 * The type of pagination.
 */
public enum PaginationType {
    NONE,
    TOP_TO_BOTTOM,
    RIGHT_TO_LEFT;

    public static PaginationType fromFlags(boolean allowPagination, boolean verticalWriting) {
        if (allowPagination) {
            return verticalWriting ? TOP_TO_BOTTOM : RIGHT_TO_LEFT;
        } else {
            return NONE;
        }
    }
}
