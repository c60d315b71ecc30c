/*
 * Saves and restores the fragment's accumulated product list in a Bundle, under a key prefixed
 * with BASE_KEY. Everything else in the state is handed to the BasePeriodicTopItemGridFragment
 * helper held in parent, so the base class's fields round-trip as well.
 */
package jp.quatenex.linemanga.android.fragment;

import android.os.Bundle;

import icepick.StateHelper;

public class IndiesTopPageFragment$$Icicle implements StateHelper<Bundle> {
  private static final java.lang.String BASE_KEY = "jp.quatenex.linemanga.android.fragment.IndiesTopPageFragment$$Icicle.";

  @Override
  public android.os.Bundle restoreInstanceState(Object target, Bundle state) {
    // With no saved state there is nothing to read, so the parent helper is not called and null is
    // returned.
    if (state == null) {
      return null;
    }

    IndiesTopPageFragment instance = (IndiesTopPageFragment) target;
    instance.products =(java.util.ArrayList<jp.quatenex.linemanga.android.data.IndiesProduct>)state.getSerializable(BASE_KEY+"mIndiesProducts");
    return parent.restoreInstanceState(instance, state);
  }

  @Override
  public Bundle saveInstanceState(Object target, Bundle state) {
    IndiesTopPageFragment instance = (IndiesTopPageFragment) target;
    parent.saveInstanceState(instance, state);
    // The "mIndiesProducts" suffix must match the key read in restoreInstanceState, or restored
    // products come back null.
    state.putSerializable(BASE_KEY+"mIndiesProducts", instance.products);
    return state;
  }

  private final StateHelper<Bundle> parent = new BasePeriodicTopItemGridFragment$$Icicle();
}
