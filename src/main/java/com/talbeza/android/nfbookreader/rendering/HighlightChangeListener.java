/*
 * Callback pair reporting that a highlight, named by its string id, was added or removed.
 */
package com.talbeza.android.nfbookreader.rendering;

public interface HighlightChangeListener {
    void onHighlightAdded(String id);
    void onHighlightRemoved(String id);
}
