/*
 * Posted by the internal page listener so that, after the current selection callback has returned,
 * the pager jumps to the stored item without scrolling.
 */
package jp.quatenex.linemanga.android.ui;

class LoopViewPager2$InternalPageListener$WrapAroundRunnable
  implements Runnable
{
  final LoopViewPager2$InternalPageListener listener;
  final int position;

  LoopViewPager2$InternalPageListener$WrapAroundRunnable(LoopViewPager2$InternalPageListener listener, int position)
  {
    this.listener = listener;
    this.position = position;
  }
  
  @Override
  public void run()
  {
    listener.pager.setCurrentItemDirectly(position);
  }
}
