/*
 * Callback that receives the new full-screen state as one boolean.
 */
package com.linecorp.advertise.family.api;

public interface OnVideoFullScreenListener {
    void onFullScreenChanged(boolean isFullscreen);
}
