/*
 * Plays a list of timed frame events over the vertical viewer, one frame per run. Each run decodes
 * the first item's image, draws the part of it that matches the current scroll onto the view's
 * canvas, and then either posts itself again after that item's duration or finishes. On finishing,
 * the composed last frame replaces the cached image at the playing position and is saved. The
 * pending flag is then cleared, and the player is released once the view reports no other pending
 * work; an exception takes that last step without caching anything.
 */
package jp.quatenex.linemanga.android.viewer.ui.event;

import android.graphics.Bitmap;
import android.graphics.Rect;

import jp.quatenex.linemanga.android.viewer.data.LineMangaImage;
import jp.quatenex.linemanga.android.viewer.ui.linemangaview.VerticalLineMangaImagesView;

public class VerticalFrameEventRunnable extends BaseEventRunnable {
    VerticalLineMangaImagesView imagesView;

    /**
     * The old cache entry at the index under the playing position is removed first, and the new
     * frame is added at the same index, keyed by that index as a string.
     */
    private void showFrame(Bitmap bitmap) {
        int playingPosition = imagesView.getPlayingPosition();
        int indexAtY = imagesView.imageList.indexAtY(playingPosition);
        imagesView.bitmapCache.removeImage(indexAtY);
        imagesView.bitmapCache.addImage(bitmap, String.valueOf(indexAtY), indexAtY);
        imagesView.saveBitmap(bitmap, indexAtY);
        imagesView.imagePending = false;
        if (!imagesView.hasPendingWork()) {
            imagesView.releasePlayer();
        }
    }

    @Override
    public void run() {
        try {
            if (this.items.size() != 0) {
                String path = this.items.get(0).path;
                int delay = (int) this.items.get(0).duration;
                Bitmap decodeBitmap = LineMangaImage.getInstance().decodeBitmap(path, null);
                Rect rect = new Rect(this.imagesView.viewBounds);
                // Shifts the source rectangle by imageBounds.top minus playbackState, so it picks
                // out the visible part of the image. For example, top 1000 and playbackState 400
                // move it down by 600.
                rect.offset(0, this.imagesView.imageBounds.top - this.imagesView.playbackState);
                Bitmap scaleBitmapToWidth = VerticalLineMangaImagesView.scaleBitmapToWidth(decodeBitmap, rect);
                Rect rect2 = new Rect(this.imagesView.viewBounds);
                this.imagesView.canvas.drawBitmap(scaleBitmapToWidth, rect, rect2, this.imagesView.paint);
                this.imagesView.invalidate();
                int frameIndex = this.items.get(0).frameIndex;
                // The head item is removed only after its frameIndex has been read. What is left
                // then decides the outcome: nothing left means the composed frame is shown,
                // otherwise the run is posted again after the consumed item's duration, cut to
                // whole milliseconds.
                this.items.remove(0);
                if (this.items.size() == 0) {
                    showFrame(this.imagesView.composeBitmap(scaleBitmapToWidth, -1, frameIndex));
                } else {
                    this.imagesView.postDelayed(this, (long) delay);
                }
            }
        } catch (Exception e) {
            // On any failure the remaining items stay queued but are not posted again. Only the
            // pending flag and the player are settled.
            this.imagesView.imagePending = false;
            if (!this.imagesView.hasPendingWork()) {
                this.imagesView.releasePlayer();
            }
        }
    }
}
