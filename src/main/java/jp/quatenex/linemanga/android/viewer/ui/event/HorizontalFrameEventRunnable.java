/*
 * Plays queued animation frames on a horizontal view, one frame per run. Each run decodes the head
 * item, scales it to fit, overlays it at the item's frameIndex and draws the result onto the
 * view's canvas. It then removes the item and posts itself after the next item's duration. After
 * the last frame, finishFrames stores the final overlay in the cache and on storage. EventPlayer
 * fills frameItems and posts the first run.
 */
package jp.quatenex.linemanga.android.viewer.ui.event;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.linemanga.android.viewer.data.LineMangaImage;
import jp.quatenex.linemanga.android.viewer.ui.linemangaview.HorizontalLineMangaImagesView;
import jp.quatenex.linemanga.android.viewer.ui.linemangaview.LineMangaImageEventItem;

public class HorizontalFrameEventRunnable extends BaseEventRunnable
{

    /**
     * The queue consumed here; the inherited items list is not used by this class.
     */
    List<LineMangaImageEventItem> frameItems;
    HorizontalLineMangaImagesView view;

    public HorizontalFrameEventRunnable()
    {
        frameItems = new ArrayList<LineMangaImageEventItem>();
    }

    /**
     * Same remove-then-add cache replacement that the fade runnables use, so the new frame
     * actually replaces the cached image. Clears imagePending and releases the players when no
     * other work is pending.
     */
    private void finishFrames(Bitmap bitmap)
    {
        int i = view.getPlayingPosition();
        int index = view.imageList.indexAtX(i);
        view.bitmapCache.removeImage(index);
        view.bitmapCache.addImage(bitmap, String.valueOf(index), index);
        view.saveBitmap(bitmap, index);
        view.imagePending = false;
        if (!view.hasPendingWork())
        {
            view.releasePlayer();
        }
    }

    @Override
    public void run()
    {
        try
        {
            if (frameItems.size() != 0)
            {
                String s = frameItems.get(0).path;
                LineMangaImage.getInstance();
                Bitmap bitmap = LineMangaImage.decodeBitmap(s, null);
                Rect rect = new Rect(view.viewBounds);
                rect.offset(view.imageBounds.left - view.playbackState, 0);
                int ai[] = new int[2];
                Bitmap scaled = view.scaleBitmapToFit(bitmap, ai);
                // The frame is overlaid at the fit offsets, shifted down by the item's frameIndex.
                bitmap = view.createOverlayBitmap(scaled, -1, ai[0], frameItems.get(0).frameIndex + ai[1]);
                Rect rect1 = new Rect(view.viewBounds);
                view.canvas.drawBitmap(bitmap, rect, rect1, view.paint);
                view.invalidate();
                frameItems.remove(0);
                // The last frame's composed bitmap is what gets cached and saved.
                if (frameItems.size() == 0)
                {
                    finishFrames(bitmap);
                } else
                {
                    int i = (int)frameItems.get(0).duration;
                    view.postDelayed(this, i);
                }
            }
        }
        catch (Exception exception)
        {
            // A failed decode or draw drops the remaining frames but still clears imagePending, so
            // the players can be released.
            view.imagePending = false;
            if (!view.hasPendingWork())
            {
                view.releasePlayer();
            }
        }
    }
}
