/*
 * Reports highlighting as unsupported for any renderer; PdfRenderer hands it to its fallback web
 * view.
 */
package com.talbeza.android.nfbookreader.epub;

final class NoHighlightManager implements WebViewController.HighlightManager {

    @Override
    public boolean isHighlightSupported(Renderer renderer) {
        return false;
    }
}
