/*
 * Posted by onDecodeFinished after a page is cached; it works out the visible page range when it
 * runs and redraws that range only if the decoded page lies within one page of it.
 */
package jp.quatenex.linemanga.android.viewer.ui.linemangaview;

import android.graphics.Bitmap;

class VerticalLineMangaImagesView$DecodedRunnable
  implements Runnable
{
  int index;
  Bitmap bitmap;

  final VerticalLineMangaImagesView owner;

  VerticalLineMangaImagesView$DecodedRunnable(VerticalLineMangaImagesView view)
  {
    this.owner = view;
  }

  @Override
  public void run()
  {
    int j;
    int i = this.owner.imageList.indexAtY(this.owner.imageBounds.top);
    int bottomIndex = this.owner.imageList.indexAtY(this.owner.imageBounds.bottom);

    // -1 means the viewport bottom lies past every item, so the last item counts as visible.
    if (bottomIndex == -1)
      j = this.owner.itemCount - 1;
    else
      j = bottomIndex;

    int k = 1 + (j - i);
    boolean nearVisible = VerticalLineMangaImagesView.isNearVisibleRange(this.owner, this.index);

    if (nearVisible)
    {
      VerticalLineMangaImagesView.redrawVisiblePages(this.owner, i, k);
    }
  }
}
