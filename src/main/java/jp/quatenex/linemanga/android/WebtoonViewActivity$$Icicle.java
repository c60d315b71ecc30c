/*
 * Saves and restores WebtoonViewActivity's episodeNo in a Bundle under a class-prefixed key and
 * passes the rest to the BaseLineMangaViewActivity helper. Saving runs the parent first. Restoring
 * returns null for a null bundle.
 */
package jp.quatenex.linemanga.android;

import android.os.Bundle;

import icepick.StateHelper;

public class WebtoonViewActivity$$Icicle implements StateHelper<Bundle> {

  private static final String BASE_KEY = "jp.quatenex.linemanga.android.WebtoonViewActivity$$Icicle.";

  private final StateHelper<Bundle> parent = new BaseLineMangaViewActivity$$Icicle();

  @Override
  public Bundle saveInstanceState(Object obj, Bundle state) {
    WebtoonViewActivity target = (WebtoonViewActivity) obj;
    parent.saveInstanceState(target, state);
    state.putString(BASE_KEY + "mEpisodeNo", target.episodeNo);
    return state;
  }

  @Override
  public Bundle restoreInstanceState(Object obj, Bundle state) {
    WebtoonViewActivity target = (WebtoonViewActivity) obj;
    if (state == null) {
      return null;
    }
    // This key must match the one written in saveInstanceState, or the restored episodeNo is null.
    target.episodeNo = state.getString(BASE_KEY + "mEpisodeNo");
    return parent.restoreInstanceState(target, state);
  }
}
