/*
 * Saves six reader fields of a BaseLineMangaViewActivity into a Bundle and restores them from it,
 * each under a key that begins with this class's name. saveInstanceState lets the parent helper
 * write first and then adds its own keys. restoreInstanceState reads the same keys back and then
 * hands the bundle to the parent.
 */
package jp.quatenex.linemanga.android;

import android.os.Bundle;

import icepick.StateHelper;

public class BaseLineMangaViewActivity$$Icicle implements StateHelper<Bundle> {
  private static final String BASE_KEY = "jp.quatenex.linemanga.android.BaseLineMangaViewActivity$$Icicle.";
  private final StateHelper<Bundle> parent = (StateHelper<Bundle>) StateHelper.NO_OP;

  @Override
  public Bundle restoreInstanceState(final Object target, final Bundle savedInstanceState) {
    BaseLineMangaViewActivity activity = (BaseLineMangaViewActivity) target;
    // A null bundle means nothing was saved, so the activity's fields keep their values and null
    // is returned without calling the parent.
    if (savedInstanceState == null) {
      return null;
    }
    activity.bookId = savedInstanceState.getString(BASE_KEY + "mBookId");
    activity.wasPaused = savedInstanceState.getBoolean(BASE_KEY + "onPause");
    activity.screenWidth = savedInstanceState.getInt(BASE_KEY + "screenWidth");
    activity.screenHeight = savedInstanceState.getInt(BASE_KEY + "screenHeight");
    activity.startPoint = savedInstanceState.getInt(BASE_KEY + "mStartPoint");
    activity.statusBarAtTop = savedInstanceState.getBoolean(BASE_KEY + "mIsStatusBarAtTop");
    return parent.restoreInstanceState(activity, savedInstanceState);
  }

  @Override
  public Bundle saveInstanceState(final Object target, final Bundle outState) {
    BaseLineMangaViewActivity activity = (BaseLineMangaViewActivity) target;
    parent.saveInstanceState(activity, outState);
    // Each key here must match its read in restoreInstanceState; a missing key reads back as null,
    // false or 0.
    outState.putString(BASE_KEY + "mBookId", activity.bookId);
    outState.putBoolean(BASE_KEY + "onPause", activity.wasPaused);
    outState.putInt(BASE_KEY + "screenWidth", activity.screenWidth);
    outState.putInt(BASE_KEY + "screenHeight", activity.screenHeight);
    outState.putInt(BASE_KEY + "mStartPoint", activity.startPoint);
    outState.putBoolean(BASE_KEY + "mIsStatusBarAtTop", activity.statusBarAtTop);
    return outState;
  }
}
