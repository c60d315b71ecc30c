/*
 * Saves five CommentListActivity fields into an Android Bundle and restores them from it, under
 * keys that share one prefix. The two methods must use matching keys and value types, or a
 * restored field silently comes back with its default.
 */
package jp.quatenex.linemanga.android;

import android.os.Bundle;

import icepick.StateHelper;

import jp.quatenex.linemanga.android.data.MyInfo;

public class CommentListActivity$$Icicle implements StateHelper<Bundle> {
  private static final String BASE_KEY = "jp.quatenex.linemanga.android.CommentListActivity$$Icicle.";
  private final StateHelper<Bundle> parent = (StateHelper<Bundle>) StateHelper.NO_OP;

  @Override
  public Bundle restoreInstanceState(Object target, Bundle bundle) {
    CommentListActivity _target = (CommentListActivity) target;
    // A null bundle means there is no saved state, so every field keeps its current value.
    if (bundle == null) {
      return null;
    }
    // Each key must match the one written in saveInstanceState; a key missing from the bundle
    // reads as 0 for ints and false for booleans.
    _target.commentCountDiff = bundle.getInt(BASE_KEY + "mCommentCountDiff");
    _target.hasComment = bundle.getBoolean(BASE_KEY + "mHasComment");
    _target.showGuidelineOnResume = bundle.getBoolean(BASE_KEY + "mShowCommentGuideline");
    // myInfo is stored as a Serializable, so the cast expects either a MyInfo or null back.
    _target.myInfo = (MyInfo) bundle.getSerializable(BASE_KEY + "mMyInfo");
    _target.commentCount = bundle.getInt(BASE_KEY + "mCommentCount");
    return parent.restoreInstanceState(target, bundle);
  }

  @Override
  public Bundle saveInstanceState(Object target, Bundle bundle) {
    CommentListActivity _target = (CommentListActivity) target;
    // The parent is saved first, then this class's values are added to the same bundle.
    parent.saveInstanceState(target, bundle);
    bundle.putInt(BASE_KEY + "mCommentCountDiff", _target.commentCountDiff);
    bundle.putBoolean(BASE_KEY + "mHasComment", _target.hasComment);
    bundle.putBoolean(BASE_KEY + "mShowCommentGuideline", _target.showGuidelineOnResume);
    bundle.putSerializable(BASE_KEY + "mMyInfo", _target.myInfo);
    bundle.putInt(BASE_KEY + "mCommentCount", _target.commentCount);
    return bundle;
  }
}
