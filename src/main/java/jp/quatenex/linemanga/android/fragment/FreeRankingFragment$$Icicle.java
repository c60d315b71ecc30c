/*
 * Saves and restores FreeRankingFragment's product list in a Bundle and passes the fields of
 * BasePeriodicTopItemGridFragment to that class's helper. Keys are BASE_KEY plus a field name,
 * keeping them apart from other classes' entries. On restore a null bundle returns null and leaves
 * the target untouched; otherwise products is set first and then the parent restores.
 */
package jp.quatenex.linemanga.android.fragment;

import android.os.Bundle;

import icepick.StateHelper;

import java.util.ArrayList;

public class FreeRankingFragment$$Icicle implements StateHelper<Bundle> {

    private static final String BASE_KEY = "jp.quatenex.linemanga.android.fragment.FreeRankingFragment$$Icicle.";
    private final StateHelper<Bundle> parent = new BasePeriodicTopItemGridFragment$$Icicle();

    @Override public Bundle saveInstanceState(Object target, Bundle state) {
        final FreeRankingFragment typedTarget = (FreeRankingFragment) target;
        parent.saveInstanceState(typedTarget, state);
        state.putSerializable(BASE_KEY + "mFreeRankingProducts", typedTarget.products);
        return state;
    }

    @Override public Bundle restoreInstanceState(Object target, Bundle state) {
        final FreeRankingFragment typedTarget = (FreeRankingFragment) target;
        if (state == null) {
            return null;
        }
        typedTarget.products = (ArrayList) state.getSerializable(BASE_KEY + "mFreeRankingProducts");
        return parent.restoreInstanceState(typedTarget, state);
    }
}
