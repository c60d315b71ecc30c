/*
 * Stores the external media player listener on the controller. The listener is handed only to
 * renderers created after this runs, so existing ones keep their previous one.
 */
package com.talbeza.android.nfbookreader.epub;

import com.talbeza.android.nfbookreader.ExternalMediaPlayerListener;

class RenderingController$23 implements Runnable {
    final RenderingController controller;
    final ExternalMediaPlayerListener listener;

    RenderingController$23(RenderingController controller, ExternalMediaPlayerListener listener) {
        this.controller = controller;
        this.listener = listener;
    }

    @Override
    public void run() {
        controller.mediaPlayerListener = listener;
    }
}
