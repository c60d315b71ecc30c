/*
 * Animates a fling started by onTouchUp: each frame scrolls the owner by velocity times the
 * milliseconds since the previous frame, moves the speed 0.1 toward zero and posts itself again.
 */
package jp.quatenex.linemanga.android.viewer.ui.linemangaview;

class VerticalLineMangaImagesView$FlingRunnable
  implements Runnable
{
  float velocity;
  long lastFrameTime;
  final VerticalLineMangaImagesView owner;

  VerticalLineMangaImagesView$FlingRunnable(VerticalLineMangaImagesView view)
  {
    this.owner = view;
  }

  @Override
  public void run()
  {
    switch (this.owner.touchState)
    {
    default:
      return;
    case 4:
    }
    long l = System.currentTimeMillis();
    long i = l - lastFrameTime;
    lastFrameTime = l;
    float f = velocity * i;
    int delta = owner.scrollByDelta(f);
    // Set while the velocity has not yet crossed zero
    int j = 0;
    if (0.0F < velocity)
    {
      velocity -= 0.1F;
      if (!(velocity < 0.0F)) j=1;
    }
    else
    {
        velocity = velocity + 0.1F;
        if (!(0.0F < velocity)) j=1;
    }

    // It reposts only if scrollByDelta returned 0, meaning no edge was reached and no work was
    // pending; a starting speed of 1.0 px/ms lasts about ten frames.
    if ((j != 0) && (delta == 0))
    {
        owner.post(this);
    }
    else
    {
    velocity = 0.0F;
    lastFrameTime = 0L;
    VerticalLineMangaImagesView.resetTouchState(this.owner);

    this.owner.removeCallbacks(this);
    VerticalLineMangaImagesView.clearFlinging(this.owner);
    }
  }
}
