/*
 * Stores the video setting callback on the controller. The controller's proxy reads this field on
 * every call, so renderers that already exist see the new callback too.
 */
package com.talbeza.android.nfbookreader.epub;

import com.talbeza.android.nfbookreader.rendering.VideoSettingCallback;

class RenderingController$21 implements Runnable {
    final RenderingController controller;
    final VideoSettingCallback callback;

    RenderingController$21(RenderingController controller, VideoSettingCallback callback) {
        this.controller = controller;
        this.callback = callback;
    }

    @Override
    public void run() {
        controller.videoSettingCallback = callback;
    }
}
