/*
 * Callback with no arguments, invoked to report that content has changed.
 */
package com.talbeza.android.nfbookreader.rendering;

public interface ContentChangedListener {
    
    void onContentChanged();
}
