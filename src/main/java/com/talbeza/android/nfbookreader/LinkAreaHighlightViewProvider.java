package com.talbeza.android.nfbookreader;

import android.view.View;

/**
 * Interface for getting View of link highlight.
 */
public interface LinkAreaHighlightViewProvider {
    /**
     * Retrieve View of link highlight. Return null when retrieving the view fails.
     * @return View of link highlight
     */
    public View getView();
}
