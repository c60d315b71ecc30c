/*
 * Lays out extra space beyond the visible area so nearby items are prepared early, and lets a flag
 * turn off vertical scrolling.
 */
package jp.quatenex.linemanga.android.viewer.ui.epubview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public class PreCachingLayoutManager extends LinearLayoutManager {
  /**
   * A value of zero or below, including the default -1, falls back to 600 pixels.
   */
  public int extraLayoutSpace = -1;
  private Context context;
  private boolean canScroll = true;

  public PreCachingLayoutManager(Context context) {
    super(context);
    this.context = context;
  }

  public PreCachingLayoutManager(Context context, int extraLayoutSpace) {
    super(context);
    this.context = context;
    this.extraLayoutSpace = extraLayoutSpace;
  }

  public PreCachingLayoutManager(Context context, int orientation, boolean reverseLayout) {
    super(context, orientation, reverseLayout);
    this.context = context;
  }

  @Override
  protected final int getExtraLayoutSpace(RecyclerView.State state) {
    if(extraLayoutSpace > 0) {
      return extraLayoutSpace;
    }
    return 600;
  }

  @Override
  public final boolean canScrollVertically() {
    // Both the flag and the base class, which checks the orientation, must allow scrolling.
    return canScroll && super.canScrollVertically();
  }
}
