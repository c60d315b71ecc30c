/*
 * Fades queued overlay images into a horizontal view by redrawing each one with rising alpha. Each
 * run raises alpha by 20 and draws the head item onto the view's canvas. Below full opacity the
 * runnable reposts itself immediately; at 255 it drops the item and either waits the next item's
 * duration or, after the last item, composes an overlay and stores it through finishFade.
 * EventPlayer sets view and items and posts the first run.
 */
package jp.quatenex.linemanga.android.viewer.ui.event;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;

import jp.quatenex.linemanga.android.viewer.data.LineMangaImage;
import jp.quatenex.linemanga.android.viewer.ui.linemangaview.HorizontalLineMangaImagesView;

public class HorizontalFadeEventRunnable extends BaseEventRunnable
{

    /**
     * Scaled image for the current item. It is built on the item's first step and reused until
     * that item finishes.
     */
    private Bitmap cachedBitmap;
    /**
     * Offsets returned by the first scaling, held for the whole fade of one item.
     */
    int offsetX;
    int offsetY;
    HorizontalLineMangaImagesView view;
    int alpha;

    public HorizontalFadeEventRunnable()
    {
        alpha = 0;
    }

    /**
     * Replaces the cache entry for the image at the playing position. addImage keeps an existing
     * key's old bitmap, so removeImage, which also recycles that bitmap, must run first. The
     * method then saves the bitmap, clears soundPending, and releases the players if nothing else
     * is pending.
     */
    private void finishFade(Bitmap bitmap)
    {
        int i = view.getPlayingPosition();
        int index = view.imageList.indexAtX(i);
        view.bitmapCache.removeImage(index);
        view.bitmapCache.addImage(bitmap, String.valueOf(index), index);
        view.saveBitmap(bitmap, index);
        view.soundPending = false;
        if (!view.hasPendingWork())
        {
            view.releasePlayer();
        }
        alpha = 0;
    }

    @Override
    public void run()
    {
        try
        {
            if (items.size() != 0)
            {
                // Starting from 0 in steps of 20, alpha reaches 240 after 12 runs and is clamped
                // from 260 to 255 on the 13th, so each fade takes 13 runs.
                alpha += 20;
                if (alpha > 255)
                {
                    alpha = 255;
                }
                String s = items.get(0).path;
                LineMangaImage.getInstance();
                // The path is decoded on every step, but only the first decode for an item is
                // scaled and kept.
                Bitmap bitmap = LineMangaImage.decodeBitmap(s, null);
                Rect rect = new Rect(view.viewBounds);
                // The source window is the view bounds shifted horizontally by how far the image's
                // left edge sits from playbackState.
                rect.offset(view.imageBounds.left - view.playbackState, 0);
                if (cachedBitmap == null)
                {
                    int ai[] = new int[2];
                    cachedBitmap = view.scaleBitmapToFit(bitmap, ai);
                    offsetX = ai[0];
                    int i = ai[1];
                    // The vertical offset adds the event's frameIndex to the fit offset.
                    offsetY = items.get(0).frameIndex + i;
                }
                Rect rect1 = new Rect(view.viewBounds);
                rect1.offset(offsetX, offsetY);
                Paint paint = new Paint();
                paint.setAlpha(alpha);
                view.canvas.drawBitmap(cachedBitmap, rect, rect1, paint);
                view.invalidate();
                if (alpha < 255)
                {
                    view.post(this);
                } else
                {
                    items.remove(0);
                    if (items.size() == 0)
                    {
                        finishFade(view.createOverlayBitmap(cachedBitmap, alpha, offsetX, offsetY));
                    } else
                    {
                        int i = (int)items.get(0).duration;
                        view.postDelayed(this, i);
                    }
                    // Resetting these lets the next item scale its own image and fade in from
                    // zero.
                    cachedBitmap = null;
                    alpha = 0;
                }
            }
        }
        catch (Exception exception)
        {
            // A failure abandons the remaining fades, clears soundPending and releases the players
            // if nothing else is pending. The alpha value is left as it was.
            view.soundPending = false;
            cachedBitmap = null;
            if (!view.hasPendingWork())
            {
                view.releasePlayer();
            }
        }
    }
}
