/*
 * Copies the fragment's firstRenderItems flag into a Bundle on save and reads it back on restore,
 * under one class-qualified key. The parent step is StateHelper.NO_OP, so this boolean is all that
 * is handled. Restore returns null and leaves the fragment unchanged when the bundle is null.
 */
package jp.quatenex.linemanga.android.fragment;

import android.os.Bundle;

import icepick.StateHelper;

/**
 * Saves and restores the first-render flag of {@link BasePeriodicSeriesListFragment}.
 */
public class BasePeriodicSeriesListFragment$$Icicle implements StateHelper<Bundle> {
  private static final String BASE_KEY = "jp.quatenex.linemanga.android.fragment.BasePeriodicSeriesListFragment$$Icicle.";

  private final StateHelper<Bundle> parent = (StateHelper<Bundle>) StateHelper.NO_OP;

  @Override
  public Bundle restoreInstanceState(Object obj, Bundle bundle) {
    BasePeriodicSeriesListFragment target = (BasePeriodicSeriesListFragment) obj;
    if (bundle == null) {
      return null;
    }
    // This key must match the one written in saveInstanceState; if the key is absent,
    // Bundle.getBoolean yields false.
    target.firstRenderItems = bundle.getBoolean("jp.quatenex.linemanga.android.fragment.BasePeriodicSeriesListFragment$$Icicle.mIsFistRenderItems");
    return parent.restoreInstanceState(target, bundle);
  }

  @Override
  public Bundle saveInstanceState(Object obj, Bundle bundle) {
    BasePeriodicSeriesListFragment target = (BasePeriodicSeriesListFragment) obj;
    parent.saveInstanceState(target, bundle);
    bundle.putBoolean("jp.quatenex.linemanga.android.fragment.BasePeriodicSeriesListFragment$$Icicle.mIsFistRenderItems", target.firstRenderItems);
    return bundle;
  }
}
