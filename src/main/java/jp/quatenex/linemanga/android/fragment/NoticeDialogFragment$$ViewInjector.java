/*
 * Binds the notice dialog's views to the fragment's fields and attaches its three button handlers.
 * inject looks up each view by id in source, casting it when the field is narrower than View, and
 * the quoted description names the field or method in ButterKnife's error when an id cannot be
 * found. Button clicks go through ButterKnife's DebouncingOnClickListener, which drops rapid
 * repeat clicks. reset only nulls the view fields and leaves the click listeners on the views.
 */
package jp.quatenex.linemanga.android.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import jp.quatenex.linemanga.android.R;

public class NoticeDialogFragment$$ViewInjector<T extends NoticeDialogFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.thumbnail, "field 'mThumbnail'");
    target.mThumbnail = finder.castView(view, R.id.thumbnail, "field 'mThumbnail'");
    view = finder.findRequiredView(source, R.id.title, "field 'mTitle'");
    target.mTitle = finder.castView(view, R.id.title, "field 'mTitle'");
    view = finder.findRequiredView(source, R.id.description, "field 'mDescription'");
    target.mDescription = finder.castView(view, R.id.description, "field 'mDescription'");
    view = finder.findRequiredView(source, R.id.thumbnail_progress, "field 'mThumbnailProgress'");
    // The field is declared as plain View, so no cast is needed.
    target.mThumbnailProgress = view;
    view = finder.findRequiredView(source, R.id.double_btn_layout, "field 'mDoubleBtnLayout'");
    target.mDoubleBtnLayout = finder.castView(view, R.id.double_btn_layout, "field 'mDoubleBtnLayout'");
    view = finder.findRequiredView(source, R.id.single_btn_layout, "field 'mSingleBtnLayout'");
    target.mSingleBtnLayout = finder.castView(view, R.id.single_btn_layout, "field 'mSingleBtnLayout'");
    view = finder.findRequiredView(source, R.id.confirm_btn, "method 'onConfirmBtnClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View clickedView
        ) {
          target.onConfirmBtnClick();
        }
      });
    view = finder.findRequiredView(source, R.id.cancel_btn, "method 'onCancelBtnClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View clickedView
        ) {
          target.onCancelBtnClick();
        }
      });
    // The single button shares the cancel handler with cancel_btn, so both closing paths run the
    // same dismissal and tracking code.
    view = finder.findRequiredView(source, R.id.single_btn, "method 'onCancelBtnClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View clickedView
        ) {
          target.onCancelBtnClick();
        }
      });
  }

  @Override public void reset(T target) {
    target.mThumbnail = null;
    target.mTitle = null;
    target.mDescription = null;
    target.mThumbnailProgress = null;
    target.mDoubleBtnLayout = null;
    target.mSingleBtnLayout = null;
  }
}
