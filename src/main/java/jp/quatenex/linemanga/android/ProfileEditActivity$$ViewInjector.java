/*
 * Binds the profile edit screen's layout views to its fields and attaches two click handlers when
 * the activity calls ButterKnife.inject in onCreate. Each lookup uses findRequiredView, so a
 * missing id raises an error naming the field instead of leaving it null. Typed fields are cast to
 * their declared view class, and reset nulls the stored fields again.
 */
package jp.quatenex.linemanga.android;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class ProfileEditActivity$$ViewInjector<T extends jp.quatenex.linemanga.android.ProfileEditActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.name, "field 'mNameView'");
    target.mNameView = finder.castView(view, R.id.name, "field 'mNameView'");
    view = finder.findRequiredView(source, R.id.name_count, "field 'mNameCountView'");
    target.mNameCountView = finder.castView(view, R.id.name_count, "field 'mNameCountView'");
    view = finder.findRequiredView(source, R.id.name_input, "field 'mNameInputView'");
    target.mNameInputView = finder.castView(view, R.id.name_input, "field 'mNameInputView'");
    // One lookup serves both the icon field and its click handler. The debouncing listener drops
    // repeat taps that come in together before calling showSelectProfileImageDialog.
    view = finder.findRequiredView(source, R.id.profile_icon, "field 'mProfileIcon' and method 'showSelectProfileImageDialog'");
    target.mProfileIcon = finder.castView(view, R.id.profile_icon, "field 'mProfileIcon'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.showSelectProfileImageDialog();
        }
      });
    view = finder.findRequiredView(source, R.id.profile_icon_progress, "field 'mProfileIconProgress'");
    // Declared as plain View, so stored without a cast.
    target.mProfileIconProgress = view;
    view = finder.findRequiredView(source, R.id.progress, "field 'mProgressView'");
    target.mProgressView = view;
    view = finder.findRequiredView(source, R.id.guide_line, "field 'mGuideLineView'");
    target.mGuideLineView = finder.castView(view, R.id.guide_line, "field 'mGuideLineView'");
    view = finder.findRequiredView(source, R.id.profile_icon_edit, "field 'mProfileIconEdit'");
    target.mProfileIconEdit = finder.castView(view, R.id.profile_icon_edit, "field 'mProfileIconEdit'");
    view = finder.findRequiredView(source, R.id.header_center_text_title, "field 'mHeaderTitleView'");
    target.mHeaderTitleView = finder.castView(view, R.id.header_center_text_title, "field 'mHeaderTitleView'");
    view = finder.findRequiredView(source, R.id.header_extra_left_text, "field 'mHeaderLeftBtn'");
    target.mHeaderLeftBtn = finder.castView(view, R.id.header_extra_left_text, "field 'mHeaderLeftBtn'");
    view = finder.findRequiredView(source, R.id.header_right_text, "field 'mHeaderRightBtn'");
    target.mHeaderRightBtn = finder.castView(view, R.id.header_right_text, "field 'mHeaderRightBtn'");
    // The nickname row only gets a click handler that enters edit mode. No field holds it, so
    // reset has nothing to clear for it.
    view = finder.findRequiredView(source, R.id.nickname, "method 'openNickNameActivity'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.openNickNameActivity();
        }
      });
  }

  /**
   * Nulls every field injected above. The click listeners already set on the views stay in place.
   */
  @Override public void reset(T target) {
    target.mNameView = null;
    target.mNameCountView = null;
    target.mNameInputView = null;
    target.mProfileIcon = null;
    target.mProfileIconProgress = null;
    target.mProgressView = null;
    target.mGuideLineView = null;
    target.mProfileIconEdit = null;
    target.mHeaderTitleView = null;
    target.mHeaderLeftBtn = null;
    target.mHeaderRightBtn = null;
  }
}
