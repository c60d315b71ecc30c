/*
 * Saves and restores PurchasedBookShelfFragment2's hasOpenedViewerAtFirst flag in a Bundle for the
 * Icepick library, under a key that begins with BASE_KEY. The parent helper is the no-op one, so
 * no superclass state is chained in.
 */
package jp.quatenex.linemanga.android.fragment;

import android.os.Bundle;

import icepick.StateHelper;

public class PurchasedBookShelfFragment2$$Icicle implements StateHelper<Bundle> {
  private static final String BASE_KEY = "jp.quatenex.linemanga.android.fragment.PurchasedBookShelfFragment2$$Icicle.";
  private final StateHelper<Bundle> parent = StateHelper.NO_OP;

  @Override public Bundle restoreInstanceState(Object _target, Bundle _bundle) {
    final jp.quatenex.linemanga.android.fragment.PurchasedBookShelfFragment2 target = (jp.quatenex.linemanga.android.fragment.PurchasedBookShelfFragment2)_target;
    // A null bundle means nothing was saved, so the target's flag is left as it is.
    if (_bundle == null) return null;
    target.hasOpenedViewerAtFirst = _bundle.getBoolean(BASE_KEY + "mHasOpenedViewerAtFirst");
    return parent.restoreInstanceState(_target, _bundle);
  }

  @Override public Bundle saveInstanceState(Object _target, Bundle _bundle) {
    jp.quatenex.linemanga.android.fragment.PurchasedBookShelfFragment2 target = (jp.quatenex.linemanga.android.fragment.PurchasedBookShelfFragment2)_target;
    // Parent state is written first, then this class's flag.
    parent.saveInstanceState(target, _bundle);
    _bundle.putBoolean(BASE_KEY + "mHasOpenedViewerAtFirst", target.hasOpenedViewerAtFirst);
    return _bundle;
  }
}
