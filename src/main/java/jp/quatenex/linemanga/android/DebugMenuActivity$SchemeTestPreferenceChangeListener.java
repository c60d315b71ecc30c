/*
 * Change handler for the debug menu's scheme-test field. The entered value, turned into a string,
 * goes to Utils.openUrl with the activity as context, and returning true lets the preference keep
 * the new value.
 */
package jp.quatenex.linemanga.android;

import android.preference.Preference;

import jp.quatenex.linemanga.android.utils.Utils;

class DebugMenuActivity$SchemeTestPreferenceChangeListener implements Preference.OnPreferenceChangeListener
{
  final DebugMenuActivity activity;

  DebugMenuActivity$SchemeTestPreferenceChangeListener(DebugMenuActivity paramDebugMenuActivity)
  {
    activity = paramDebugMenuActivity;
  }

  @Override
  public boolean onPreferenceChange(Preference paramPreference, Object paramObject)
  {
    Utils.openUrl(activity, paramObject.toString());
    return true;
  }
}
