/*
 * Saves and restores the activity's missionSticker field through a Bundle using Icepick's
 * StateHelper contract. The parent helper is the no-op helper, so this single key is all that
 * carries across recreation.
 */
package jp.quatenex.linemanga.android.viewer;

import android.os.Bundle;

import icepick.StateHelper;

import jp.quatenex.linemanga.android.data.MissionSticker;

public class LineMangaProgressiveBookViewerActivity$$Icicle implements StateHelper<Bundle> {
  private static final String BASE_KEY = "jp.quatenex.linemanga.android.viewer.LineMangaProgressiveBookViewerActivity$$Icicle.";
  private final StateHelper<Bundle> parent = (StateHelper<Bundle>) StateHelper.NO_OP;

  @Override
  public Bundle restoreInstanceState(Object obj, Bundle state) {
    LineMangaProgressiveBookViewerActivity target = (LineMangaProgressiveBookViewerActivity) obj;
    // A null state means nothing was saved, so the target is left untouched and null is returned.
    if (state == null) {
      return null;
    }
    target.missionSticker = (MissionSticker) state.getSerializable(BASE_KEY + "mMissionStickerItem");
    return parent.restoreInstanceState(target, state);
  }

  @Override
  public Bundle saveInstanceState(Object obj, Bundle state) {
    LineMangaProgressiveBookViewerActivity target = (LineMangaProgressiveBookViewerActivity) obj;
    parent.saveInstanceState(target, state);
    state.putSerializable(BASE_KEY + "mMissionStickerItem", target.missionSticker);
    return state;
  }
}
