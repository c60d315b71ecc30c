/*
 * Callback reporting a tap on the highlight with the given string id.
 */
package com.talbeza.android.nfbookreader.rendering;

public interface HighlightGestureListener {
    void onHighlightTapped(String id);
}
