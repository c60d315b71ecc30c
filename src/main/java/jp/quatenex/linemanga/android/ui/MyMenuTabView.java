/*
 * Tab view that inflates mymenu_tab_view into itself and shows its new-badge image when stored
 * preferences report new sticker ids or a BBS notice. The badge state is read during construction
 * and again on every invalidate() call, so callers refresh the badge by invalidating the view.
 */
package jp.quatenex.linemanga.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.utils.DebugLog;
import jp.quatenex.linemanga.android.utils.PrefUtils;

public class MyMenuTabView
  extends FrameLayout
{
  private ImageView badgeView;
  
  public MyMenuTabView(Context context)
  {
    super(context, null);
    init();
  }
  
  public MyMenuTabView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init();
  }
  
  private void init()
  {
    DebugLog.trace();
    inflate(getContext(), R.layout.mymenu_tab_view, this);
    badgeView = ((ImageView)findViewById(R.id.mymenu_new_badge));
    updateBadge();
  }
  
  private void updateBadge()
  {
    DebugLog.trace();
    // Skips the update when findViewById found no badge view.
    if (badgeView != null)
    {
      boolean hasNewSticker = PrefUtils.getInstance(getContext()).hasStickerIds();
      boolean hasNewBBSNotice = PrefUtils.getInstance(getContext()).hasBbsNotice();
      DebugLog.debug("newSticker = %b newBBSNotice = %b", new Object[] { Boolean.valueOf(hasNewSticker), Boolean.valueOf(hasNewBBSNotice) });
      // The badge is hidden only when both flags are false; GONE also gives up its layout space.
      if ((!hasNewSticker) && (!hasNewBBSNotice)) {
        badgeView.setVisibility(View.GONE);
      } else {
        badgeView.setVisibility(View.VISIBLE);
      }
    }
  }
  
  @Override
  public void invalidate()
  {
    DebugLog.trace();
    updateBadge();
    super.invalidate();
  }
  
  @Override
  protected void onDraw(Canvas canvas)
  {
    DebugLog.trace();
    super.onDraw(canvas);
  }
}
