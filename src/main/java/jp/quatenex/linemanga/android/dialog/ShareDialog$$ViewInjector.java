/*
 * Fills ShareDialog's thirteen view fields from a source view and clears them again. inject looks
 * up each id through the Butter Knife finder. Text and image views are cast to their field types,
 * while the four layout containers are assigned as plain View. reset nulls the same fields in the
 * same order, so the target holds no views after it runs.
 */
package jp.quatenex.linemanga.android.dialog;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import jp.quatenex.linemanga.android.R;

/*** Generated code from Butter Knife.  Do not modify! ***/
public class ShareDialog$$ViewInjector<T extends ShareDialog> implements ButterKnife.Injector<T> {
  /**
   * findRequiredView fails with the quoted field description when an id is absent, so the source
   * must contain all thirteen ids.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // castView checks the view against the field's type and reports the same description on a
    // mismatch.
    view = finder.findRequiredView(source, R.id.text_talk, "field 'mTextTalk'");
    target.mTextTalk = finder.castView(view, R.id.text_talk, "field 'mTextTalk'");
    view = finder.findRequiredView(source, R.id.text_timeline, "field 'mTextTimeline'");
    target.mTextTimeline = finder.castView(view, R.id.text_timeline, "field 'mTextTimeline'");
    view = finder.findRequiredView(source, R.id.text_twitter, "field 'mTextTwitter'");
    target.mTextTwitter = finder.castView(view, R.id.text_twitter, "field 'mTextTwitter'");
    view = finder.findRequiredView(source, R.id.text_facebook, "field 'mTextFacebook'");
    target.mTextFacebook = finder.castView(view, R.id.text_facebook, "field 'mTextFacebook'");
    view = finder.findRequiredView(source, R.id.image_talk, "field 'mImageTalk'");
    target.mImageTalk = finder.castView(view, R.id.image_talk, "field 'mImageTalk'");
    view = finder.findRequiredView(source, R.id.image_timeline, "field 'mImageTimeline'");
    target.mImageTimeline = finder.castView(view, R.id.image_timeline, "field 'mImageTimeline'");
    view = finder.findRequiredView(source, R.id.image_twitter, "field 'mImageTwitter'");
    target.mImageTwitter = finder.castView(view, R.id.image_twitter, "field 'mImageTwitter'");
    view = finder.findRequiredView(source, R.id.image_facebook, "field 'mImageFacebook'");
    target.mImageFacebook = finder.castView(view, R.id.image_facebook, "field 'mImageFacebook'");
    view = finder.findRequiredView(source, R.id.cancel_btn, "field 'mCancelBtn'");
    target.mCancelBtn = finder.castView(view, R.id.cancel_btn, "field 'mCancelBtn'");
    // The containers are kept as View, so they need no cast.
    view = finder.findRequiredView(source, R.id.image_talk_layout, "field 'mImageTalkLayout'");
    target.mImageTalkLayout = view;
    view = finder.findRequiredView(source, R.id.image_timeline_layout, "field 'mImageTimelineLayout'");
    target.mImageTimelineLayout = view;
    view = finder.findRequiredView(source, R.id.image_twitter_layout, "field 'mImageTwitterLayout'");
    target.mImageTwitterLayout = view;
    view = finder.findRequiredView(source, R.id.image_facebook_layout, "field 'mImageFacebookLayout'");
    target.mImageFacebookLayout = view;
  }

  /**
   * Clears every field that inject sets, so the target must be injected again before its views are
   * used.
   */
  @Override public void reset(T target) {
    target.mTextTalk = null;
    target.mTextTimeline = null;
    target.mTextTwitter = null;
    target.mTextFacebook = null;
    target.mImageTalk = null;
    target.mImageTimeline = null;
    target.mImageTwitter = null;
    target.mImageFacebook = null;
    target.mCancelBtn = null;
    target.mImageTalkLayout = null;
    target.mImageTimelineLayout = null;
    target.mImageTwitterLayout = null;
    target.mImageFacebookLayout = null;
  }
}
