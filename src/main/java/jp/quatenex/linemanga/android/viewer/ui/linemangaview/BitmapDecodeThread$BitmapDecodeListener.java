/*
 * Called by the decode thread for each request it takes that has this listener, with a result
 * code, request id, position, and the bitmap or null.
 */
package jp.quatenex.linemanga.android.viewer.ui.linemangaview;

import android.graphics.Bitmap;

public interface BitmapDecodeThread$BitmapDecodeListener {
    void onDecodeFinished(int resultCode, int requestId, int position, Bitmap bitmap);
}
