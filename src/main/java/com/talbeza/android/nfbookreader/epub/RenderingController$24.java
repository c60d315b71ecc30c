/*
 * Applies a font set by calling setCurrentFontSet on a new WebView built from the controller's
 * context. The view itself is not kept.
 */
package com.talbeza.android.nfbookreader.epub;

import com.talbeza.android.nflifebrowser.webkit.WebView;

class RenderingController$24 implements Runnable {
    final RenderingController controller;
    final String fontSet;

    RenderingController$24(RenderingController controller, String fontSet) {
        this.controller = controller;
        this.fontSet = fontSet;
    }

    @Override
    public void run() {
        new WebView(controller.context).setCurrentFontSet(fontSet);
    }
}
