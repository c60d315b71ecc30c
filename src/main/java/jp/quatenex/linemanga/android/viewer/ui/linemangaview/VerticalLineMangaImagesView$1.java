/*
 * Runnable that copies a source region of a page bitmap onto the owning view's offscreen canvas
 * with the view's paint; drawPageOrPlaceholder creates it and runs it at once for each cached
 * page.
 */
package jp.quatenex.linemanga.android.viewer.ui.linemangaview;

import android.graphics.Bitmap;
import android.graphics.Rect;

class VerticalLineMangaImagesView$1 implements Runnable
{
  final VerticalLineMangaImagesView owner;
  final Bitmap bitmap;
  final Rect srcRect;
  final Rect dstRect;

  VerticalLineMangaImagesView$1(VerticalLineMangaImagesView view, Bitmap bitmap, Rect srcRect, Rect dstRect)
  {
    this.owner = view;
    this.bitmap = bitmap;
    this.srcRect = srcRect;
    this.dstRect = dstRect;
  }

  @Override
  public void run()
  {
    this.owner.canvas.drawBitmap(bitmap, srcRect, dstRect, this.owner.paint);
  }
}
