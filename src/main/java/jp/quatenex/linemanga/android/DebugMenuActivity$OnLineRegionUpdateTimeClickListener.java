/*
 * Click handler for the debug menu's region-update row. It resets the stored region check time to
 * 0 through PrefUtils, then has the owning DebugMenuActivity redraw that row's summary.
 */
package jp.quatenex.linemanga.android;

import android.preference.Preference;

import jp.quatenex.linemanga.android.utils.PrefUtils;

class DebugMenuActivity$OnLineRegionUpdateTimeClickListener implements Preference.OnPreferenceClickListener {
  final DebugMenuActivity activity;

  DebugMenuActivity$OnLineRegionUpdateTimeClickListener(DebugMenuActivity paramDebugMenuActivity)
  {
    activity = paramDebugMenuActivity;
  }

  @Override
  public boolean onPreferenceClick(Preference paramPreference)
  {
    PrefUtils.getInstance(activity).setRegionLastCheckTime(0L);
    // Runs after the reset so that the redrawn summary reads the new value.
    activity.updateRegionUpdateTime();
    return true;
  }
}
