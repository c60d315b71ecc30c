/*
 * Stores the content message listener on the controller. createRenderer passes this listener only
 * to renderers created afterwards, so existing renderers keep the one they were given.
 */
package com.talbeza.android.nfbookreader.epub;

import com.talbeza.android.nfbookreader.ContentMessage;

class RenderingController$22 implements Runnable {
    final RenderingController controller;
    final ContentMessage.ContentMessageListener listener;

    RenderingController$22(RenderingController controller, ContentMessage.ContentMessageListener listener) {
        this.controller = controller;
        this.listener = listener;
    }

    @Override
    public void run() {
        controller.contentMessageListener = listener;
    }
}
