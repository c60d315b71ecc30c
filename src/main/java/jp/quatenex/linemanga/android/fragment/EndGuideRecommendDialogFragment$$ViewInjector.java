/*
 * Connects the recommend dialog's layout to its fragment: each view is found by id, cast to the
 * field's type and stored, and the confirm and cancel buttons get debouncing click listeners that
 * call the fragment's handlers. The rating bar is the only view looked up as optional, so layouts
 * without one can be used; the others must be present. reset clears the stored view fields and
 * leaves the click listeners on the views.
 */
package jp.quatenex.linemanga.android.fragment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.milazo.android.common.widget.EllipsizingTextView;

import jp.quatenex.linemanga.android.R;
import jp.quatenex.linemanga.android.ui.MiddleEllipsizeTextView;
import jp.quatenex.linemanga.android.viewer.ui.epubview.AspectRatioImageView;

public class EndGuideRecommendDialogFragment$$ViewInjector<T extends EndGuideRecommendDialogFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.thumbnail, "field 'mThumbnail'");
    target.mThumbnail = (AspectRatioImageView) finder.castView(view, R.id.thumbnail, "field 'mThumbnail'");
    view = finder.findRequiredView(source, R.id.title, "field 'mTitle'");
    target.mTitle = (MiddleEllipsizeTextView) finder.castView(view, R.id.title, "field 'mTitle'");
    view = finder.findRequiredView(source, R.id.description, "field 'mDescription'");
    target.mDescription = (EllipsizingTextView) finder.castView(view, R.id.description, "field 'mDescription'");
    view = finder.findRequiredView(source, R.id.genre, "field 'mGenre'");
    target.mGenre = (TextView) finder.castView(view, R.id.genre, "field 'mGenre'");
    // An optional lookup passes no description, so a missing rating bar is not reported as an
    // error here.
    view = finder.findOptionalView(source, R.id.ratingbar, null);
    target.mRatingbar = (RatingBar) finder.castView(view, R.id.ratingbar, "field 'mRatingbar'");
    view = finder.findRequiredView(source, R.id.thumbnail_progress, "field 'mThumbnailProgress'");
    // The progress view is stored as a plain View, with no cast.
    target.mThumbnailProgress = view;
    view = finder.findRequiredView(source, R.id.double_btn_layout, "field 'mDoubleBtnLayout'");
    target.mDoubleBtnLayout = (LinearLayout) finder.castView(view, R.id.double_btn_layout, "field 'mDoubleBtnLayout'");
    // One lookup serves both the confirm field and its click handler.
    view = finder.findRequiredView(source, R.id.confirm_btn, "field 'mConfirmBtn' and method 'onConfirmBtnClick'");
    target.mConfirmBtn = (TextView) finder.castView(view, R.id.confirm_btn, "field 'mConfirmBtn'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View clickedView
        ) {
          target.onConfirmBtnClick();
        }
      });
    // The cancel button is only given a click handler and is not stored in any field.
    view = finder.findRequiredView(source, R.id.cancel_btn, "method 'onCancelBtnClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View clickedView
        ) {
          target.onCancelBtnClick();
        }
      });
  }

  /**
   * mDoubleBtnLayout is cleared here as well, even though no shown code reads it.
   */
  @Override public void reset(T target) {
    target.mThumbnail = null;
    target.mTitle = null;
    target.mDescription = null;
    target.mGenre = null;
    target.mRatingbar = null;
    target.mThumbnailProgress = null;
    target.mDoubleBtnLayout = null;
    target.mConfirmBtn = null;
  }
}
