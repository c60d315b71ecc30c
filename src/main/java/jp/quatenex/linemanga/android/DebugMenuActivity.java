/*
 * Debug settings screen that shows build, server, account and push details as preference
 * summaries, backed by its own preference file. onCreate fills the summaries once and wires the
 * click and change handlers. The region listener calls back into updateRegionUpdateTime.
 * onSharedPreferenceChanged keeps list preferences' summaries in step with their selection until
 * onDestroy unregisters it.
 */
package jp.quatenex.linemanga.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.google.android.gcm.GCMRegistrar;

import java.util.Date;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.utils.DateFormatUtils;
import jp.quatenex.linemanga.android.utils.PrefUtils;

public class DebugMenuActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final PreferenceManager preferenceManager = getPreferenceManager();
    // The name and mode must be set before addPreferencesFromResource, so that the inflated
    // preferences read and write "_debug_menu" rather than the default preference file.
    preferenceManager.setSharedPreferencesName("_debug_menu");
    // Mode 0 is Context.MODE_PRIVATE.
    preferenceManager.setSharedPreferencesMode(0);

    addPreferencesFromResource(R.xml.debug_menu_preferences);

    // Listens on the same shared preferences the screen's preferences use. This pairs with the
    // unregister in onDestroy.
    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    
    PrefUtils prefUtils = PrefUtils.getInstance(this);
    Context appContext = getApplicationContext();
    
    getPreferenceManager().getSharedPreferences();

    // --- system
    findPreference("system_package_name").setSummary(getPackageName());
    findPreference("system_version_name").setSummary(LineManga.getAppVersion());

    findPreference("system_phase").setSummary(AppConfig.getServerType());
    findPreference("system_coin_type").setSummary(AppConfig.getMarketName());

    findPreference("system_line_channel_id").setSummary(
        String.valueOf(getResources().getInteger(R.integer.line_sdk_channel_id)));
    findPreference("system_line_auth_scheme").setSummary(getString(R.string.line_sdk_auth_scheme));

    findPreference("system_is_global").setSummary(String.valueOf(AppConfig.isGlobal()));
    // The region override is a list preference; its summary shows the label of the current
    // selection instead of the raw stored value.
    updateListPreferenceSummary("system_region_override");

    findPreference("user_line_manga_access_token").setSummary(prefUtils.getToken());
    findPreference("user_member_hash").setSummary(prefUtils.getMemberHash());
    findPreference("user_line_manga_region").setSummary(prefUtils.getLineMangaRegion());
    findPreference("user_line_manga_region_language").setSummary(prefUtils.getRegionLanguage());

    findPreference("user_region_update_top").setOnPreferenceClickListener(new DebugMenuActivity$OnLineRegionUpdateTimeClickListener(this));
    // Fills the region row once at start; the click listener refreshes it after each reset.
    updateRegionUpdateTime();


    // general setting
    findPreference("general_push_enabled").setSummary(String.valueOf(prefUtils.isPushEnabled()));
    findPreference("general_push_reg_id").setSummary(GCMRegistrar.getRegistrationId(appContext));

    findPreference("viewer_user_key").setSummary(prefUtils.getViewerUserKey());
    
    // A value typed into this field is opened as a URL by the scheme-test listener.
    findPreference("test_scheme").setOnPreferenceChangeListener(new DebugMenuActivity$SchemeTestPreferenceChangeListener(this));
    
    // Opens the screen that lists disk object cache entries.
    findPreference("object_cache").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent(DebugMenuActivity.this, DebugObjectCacheActivity.class);
        startActivity(intent);
        return true;
      }
    });

    // In the REAL phase the activity closes right after setup, so the screen is never usable.
    if ("REAL".equals(AppConfig.getServerType())) {
      finish();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Undoes the registration from onCreate, so this activity stops receiving preference changes.
    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    final Preference preference = findPreference(key);
    // Only list preferences get their summary refreshed. For keys with no matching preference,
    // findPreference gives null, instanceof is false, and nothing happens.
    if (preference instanceof ListPreference) {
      updateListPreferenceSummary(key);
    }
  }
  
  /**
   * Reads the region check time straight from PrefUtils' shared preferences and shows it as date
   * plus hour and minute, or "-" when no time is stored.
   */
  final void updateRegionUpdateTime() {
    PrefUtils prefUtils = PrefUtils.getInstance(this);
    long regionTime = prefUtils.preferences.getLong("region_last_check_time", 0);
    // Example: a stored 0, which is also the default when the key is absent, gives "-". Any
    // positive millisecond time is formatted through DateFormatUtils.formatYmdHm.
    String value = (regionTime > 0) ?
        DateFormatUtils.formatYmdHm(this, new Date(regionTime)) :
          "-";
    Preference preference = findPreference("user_region_update_top");
    preference.setSummary(value);
  }
  
  private void updateListPreferenceSummary(final String key) {
    final ListPreference pref = (ListPreference) findPreference(key);
    // getEntry returns the human-readable label for the current value, not the stored value
    // itself.
    pref.setSummary(pref.getEntry());
  }
}
