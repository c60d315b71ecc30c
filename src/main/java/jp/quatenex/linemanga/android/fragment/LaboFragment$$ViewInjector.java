/*
 * Binds LaboFragment's three check boxes and its Wi-Fi row from a view tree, and routes each box's
 * check-change event to a handler on the fragment. inject looks up each view by id through the
 * finder, which treats the id as required, and stores it in the matching field. For each box it
 * also installs a listener that passes the button and its new state to the fragment. reset nulls
 * the same four fields so the fragment keeps no views after its tree is gone.
 */
package jp.quatenex.linemanga.android.fragment;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import butterknife.ButterKnife;

import jp.quatenex.linemanga.android.R;

public class LaboFragment$$ViewInjector<T extends LaboFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The one view fills both the field and the listener, so the description names the field and
    // the handler that each need it.
    view = (View) finder.findRequiredView(source, R.id.auto_download_check, "field 'mAutoDownloadCheck' and method 'autoDownloadCheck'");
    target.mAutoDownloadCheck = finder.castView(view, R.id.auto_download_check, "field 'mAutoDownloadCheck'");
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        target.autoDownloadCheck(buttonView, isChecked);
      }
    });
    view = (View) finder.findRequiredView(source, R.id.auto_download_wifi_check, "field 'mAutoDownloadWifiCheck' and method 'autoDownloadWifiCheck'");
    target.mAutoDownloadWifiCheck = finder.castView(view, R.id.auto_download_wifi_check, "field 'mAutoDownloadWifiCheck'");
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        target.autoDownloadWifiCheck(buttonView, isChecked);
      }
    });
    view = (View) finder.findRequiredView(source, R.id.day_night_mode_check, "field 'mDayNightModeCheck' and method 'dayNightModeCheck'");
    target.mDayNightModeCheck = finder.castView(view, R.id.day_night_mode_check, "field 'mDayNightModeCheck'");
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        target.dayNightModeCheck(buttonView, isChecked);
      }
    });
    // Plain view with no listener; autoDownloadCheck only shows or hides it.
    target.autoDownloadWifi = (View) finder.findRequiredView(source, R.id.auto_download_wifi, "field 'autoDownloadWifi'");
  }

  @Override public void reset(T target) {
    target.mAutoDownloadCheck = null;
    target.mAutoDownloadWifiCheck = null;
    target.mDayNightModeCheck = null;
    target.autoDownloadWifi = null;
  }
}
