/*
 * Assigns the views of an inflated CommonDialog layout to the dialog's fields by id, and later
 * clears them. CommonDialog.onCreateView passes itself and the inflated root to
 * ButterKnife.inject, which reaches inject here. reset nulls the same fields so the fragment stops
 * holding the views. The fields are package-private in CommonDialog, which lets this class in the
 * same package assign them directly.
 */
package jp.quatenex.linemanga.android.dialog;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import jp.quatenex.linemanga.android.R;

public class CommonDialog$$ViewInjector<T extends CommonDialog> implements ButterKnife.Injector<T> {
  /**
   * Each of the fifteen fields is looked up with findRequiredView, which fails with an error
   * naming the quoted field when the id is absent. Every id must therefore exist in the inflated
   * layout, even for views that stay hidden. castView then checks the found view against the
   * field's type, as for the ListView and LinearLayout fields.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    target.mCancelBtn = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.cancel_btn, "field 'mCancelBtn'"), R.id.cancel_btn, "field 'mCancelBtn'");
    target.mCancelBtnArea = (View) finder.findRequiredView(source, R.id.cancel_btn_area, "field 'mCancelBtnArea'");
    target.mOKBtn = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.ok_btn, "field 'mOKBtn'"), R.id.ok_btn, "field 'mOKBtn'");
    target.mCenterBtn = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.center_btn, "field 'mCenterBtn'"), R.id.center_btn, "field 'mCenterBtn'");
    target.mText = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.text, "field 'mText'"), R.id.text, "field 'mText'");
    target.mTextLayout = (View) finder.findRequiredView(source, R.id.text_layout, "field 'mTextLayout'");
    target.mButtonLayout = (View) finder.findRequiredView(source, R.id.button_layout, "field 'mButtonLayout'");
    target.mListView = (ListView) finder.castView((View) finder.findRequiredView(source, R.id.list, "field 'mListView'"), R.id.list, "field 'mListView'");
    target.mTitle = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.title, "field 'mTitle'"), R.id.title, "field 'mTitle'");
    target.mSubTitle = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.subtitle, "field 'mSubTitle'"), R.id.subtitle, "field 'mSubTitle'");
    target.mMessageOnly = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.message_only, "field 'mMessageOnly'"), R.id.message_only, "field 'mMessageOnly'");
    target.mExtraLayout = (LinearLayout) finder.castView((View) finder.findRequiredView(source, R.id.extra_layout, "field 'mExtraLayout'"), R.id.extra_layout, "field 'mExtraLayout'");
    target.mBaseTextLayout = (View) finder.findRequiredView(source, R.id.base_text_layout, "field 'mBaseTextLayout'");
    target.mDivider = (View) finder.findRequiredView(source, R.id.divider, "field 'mDivider'");
    target.mCenterDivider = (View) finder.findRequiredView(source, R.id.center_divider, "field 'mCenterDivider'");
  }

  /**
   * Nulls exactly the fields that inject set, so after reset any CommonDialog code that reads
   * them, such as setMessageText, sees null.
   */
  @Override public void reset(T target) {
    target.mCancelBtn = null;
    target.mCancelBtnArea = null;
    target.mOKBtn = null;
    target.mCenterBtn = null;
    target.mText = null;
    target.mTextLayout = null;
    target.mButtonLayout = null;
    target.mListView = null;
    target.mTitle = null;
    target.mSubTitle = null;
    target.mMessageOnly = null;
    target.mExtraLayout = null;
    target.mBaseTextLayout = null;
    target.mDivider = null;
    target.mCenterDivider = null;
  }
}
