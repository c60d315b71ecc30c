/*
 * Fades queued overlay images into a vertical view, following the horizontal fade runnable but
 * offsetting vertically. Each run raises alpha by 20 and draws the head item's scaled image on the
 * canvas. The runnable reposts itself until alpha reaches 255, then drops the item and either
 * waits the next item's duration or, after the last, composes the result through composeBitmap and
 * stores it with finishFade. EventPlayer sets view and items and posts the first run.
 */
package jp.quatenex.linemanga.android.viewer.ui.event;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;

import jp.quatenex.linemanga.android.viewer.data.LineMangaImage;
import jp.quatenex.linemanga.android.viewer.ui.linemangaview.VerticalLineMangaImagesView;

public class VerticalFadeEventRunnable extends BaseEventRunnable
{

    /**
     * Width-scaled image for the current item, kept until that item's fade completes.
     */
    private Bitmap cachedBitmap;
    int alpha;
    VerticalLineMangaImagesView view;

    public VerticalFadeEventRunnable()
    {
        alpha = 0;
    }

    /**
     * Cache replacement for the image at the playing position found by indexAtY. It removes the
     * old entry first because addImage will not overwrite an existing key. It then saves the
     * bitmap, clears soundPending, and releases the players if nothing else is pending.
     */
    private void finishFade(Bitmap bitmap)
    {
        int i = view.getPlayingPosition();
        int index = view.imageList.indexAtY(i);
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
                // Each fade takes 13 runs: 20, 40, … 240, then 260 clamped to 255.
                alpha += 20;
                if (alpha > 255)
                {
                    alpha = 255;
                }
                String s = items.get(0).path;
                LineMangaImage.getInstance();
                Bitmap bitmap = LineMangaImage.decodeBitmap(s, null);
                Rect rect = new Rect(view.viewBounds);
                // The source window is the view bounds shifted down by the image top's distance
                // from playbackState.
                rect.offset(0, view.imageBounds.top - view.playbackState);
                if (cachedBitmap == null)
                {
                    // Scaling depends on the source rect built from the first step's scroll state.
                    cachedBitmap = VerticalLineMangaImagesView.scaleBitmapToWidth(bitmap, rect);
                }
                Rect rect1 = new Rect(view.viewBounds);
                // The destination sits frameIndex pixels below the view bounds.
                rect1.offset(0, items.get(0).frameIndex);
                Paint paint = new Paint();
                paint.setAlpha(alpha);
                view.canvas.drawBitmap(cachedBitmap, rect, rect1, paint);
                view.invalidate();
                if (alpha < 255)
                {
                    view.post(this);
                } else
                {
                    // frameIndex is read before the item is removed, because composeBitmap needs
                    // it after the removal.
                    int i = items.get(0).frameIndex;
                    items.remove(0);
                    if (items.size() == 0)
                    {
                        finishFade(view.composeBitmap(cachedBitmap, alpha, i));
                    } else
                    {
                        int delay = (int)items.get(0).duration;
                        view.postDelayed(this, delay);
                    }
                    // Cleared so the next item rescales and fades in from zero.
                    cachedBitmap = null;
                    alpha = 0;
                }
            }
        }
        catch (Exception exception)
        {
            // A failure ends the remaining fades and clears soundPending. Players are released
            // only if nothing else is pending.
            view.soundPending = false;
            cachedBitmap = null;
            if (!view.hasPendingWork())
            {
                view.releasePlayer();
            }
        }
    }
}
