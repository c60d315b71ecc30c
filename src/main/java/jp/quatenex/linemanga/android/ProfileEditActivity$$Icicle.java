/*
 * Copies the profile edit screen's nickname and profile icon URL into a Bundle and back, each
 * under a fixed class-name prefix plus its own key. Restore does nothing for a null Bundle, and
 * the parent helper is a no-op, so only these two fields are handled.
 */
package jp.quatenex.linemanga.android;

import android.os.Bundle;

import icepick.StateHelper;

public class ProfileEditActivity$$Icicle implements StateHelper<Bundle> {
  private static final String BASE_KEY = "jp.quatenex.linemanga.android.ProfileEditActivity$$Icicle.";
  private final StateHelper<Bundle> parent = (StateHelper<Bundle>) StateHelper.NO_OP;

  @Override
  public Bundle restoreInstanceState(Object obj, Bundle state) {
    jp.quatenex.linemanga.android.ProfileEditActivity target = (jp.quatenex.linemanga.android.ProfileEditActivity) obj;
    if (state == null) {
      return null;
    }
    // Keys must stay identical between save and restore; they differ from the field names.
    target.nickname = state.getString(BASE_KEY + "mNickname");
    target.profileIconUrl = state.getString(BASE_KEY + "mProfileUrl");
    return parent.restoreInstanceState(target, state);
  }

  @Override
  public Bundle saveInstanceState(Object obj, Bundle state) {
    jp.quatenex.linemanga.android.ProfileEditActivity target = (jp.quatenex.linemanga.android.ProfileEditActivity) obj;
    parent.saveInstanceState(target, state);
    state.putString(BASE_KEY + "mNickname", target.nickname);
    state.putString(BASE_KEY + "mProfileUrl", target.profileIconUrl);
    return state;
  }
}
