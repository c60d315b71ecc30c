/*
 * Binds the seven view fields of BaseBookViewerActivity to views looked up by resource id, and
 * clears them again. inject resolves each id through the ButterKnife finder against the given
 * source, casts the view to the field's type where needed, and passes the quoted field name for
 * use if the view is missing; reset sets every field back to null.
 */
package jp.quatenex.linemanga.android.viewer;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import jp.quatenex.linemanga.android.R;
import jp.quatenex.linemanga.android.ui.LineMangaViewerMenu;
import jp.quatenex.linemanga.android.viewer.ui.epubview.AspectRatioImageView;

public class BaseBookViewerActivity$$ViewInjector<T extends BaseBookViewerActivity> implements ButterKnife.Injector<T> {
  /**
   * Every lookup is required, so the source must contain all seven ids. The two fields typed as
   * plain View skip the cast step.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, final Object source) {
    target.mMenuView = (LineMangaViewerMenu) finder.castView((View) finder.findRequiredView(source, R.id.viewer_menu, "field 'mMenuView'"), R.id.viewer_menu, "field 'mMenuView'");
    target.mContentView = (FrameLayout) finder.castView((View) finder.findRequiredView(source, R.id.content, "field 'mContentView'"), R.id.content, "field 'mContentView'");
    target.mReadModeImg = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.read_mode_img, "field 'mReadModeImg'"), R.id.read_mode_img, "field 'mReadModeImg'");
    target.mReadModeText = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.read_mode_text, "field 'mReadModeText'"), R.id.read_mode_text, "field 'mReadModeText'");
    target.mReadModeView = (View) finder.findRequiredView(source, R.id.read_mode, "field 'mReadModeView'");
    target.mImageThumb = (AspectRatioImageView) finder.castView((View) finder.findRequiredView(source, R.id.image_thumb, "field 'mImageThumb'"), R.id.image_thumb, "field 'mImageThumb'");
    target.mBookMarkLayout = (View) finder.findRequiredView(source, R.id.like_layout, "field 'mBookMarkLayout'");
  }

  /**
   * Drops the view references so the activity no longer holds them; inject must run again before
   * any of these fields is read.
   */
  @Override public void reset(final T target) {
    target.mMenuView = null;
    target.mContentView = null;
    target.mReadModeImg = null;
    target.mReadModeText = null;
    target.mReadModeView = null;
    target.mImageThumb = null;
    target.mBookMarkLayout = null;
  }
}
