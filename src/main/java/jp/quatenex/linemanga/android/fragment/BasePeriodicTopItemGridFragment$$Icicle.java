/*
 * Saves and restores five package-private fields of BasePeriodicTopItemGridFragment in a Bundle,
 * as an Icepick StateHelper, so paging and banner state survive the fragment being recreated.
 * Saving calls the parent helper first and then writes the fields. Restoring reads the fields and
 * then calls the parent. The parent is the no-op helper, so only these five fields are handled.
 */
package jp.quatenex.linemanga.android.fragment;

import android.os.Bundle;

import icepick.StateHelper;

import jp.quatenex.linemanga.android.data.BannerData;

public class BasePeriodicTopItemGridFragment$$Icicle implements StateHelper<Bundle> {

    /**
     * Each key is this prefix plus an m-prefixed field name, such as BASE_KEY + "mPage". Save and
     * restore must build the same strings, or a restore gets the Bundle defaults of 0, false or
     * null.
     */
    private static final String BASE_KEY = "jp.quatenex.linemanga.android.fragment.BasePeriodicTopItemGridFragment$$Icicle.";
    private final StateHelper<Bundle> parent = (StateHelper<Bundle>) StateHelper.NO_OP;

    @Override
    public Bundle restoreInstanceState(Object obj, Bundle state) {
        BasePeriodicTopItemGridFragment target = (BasePeriodicTopItemGridFragment) obj;
        // A null bundle means there is no saved state, so the fields keep their current values.
        if (state == null) {
            return null;
        }
        // The banner is stored with putSerializable, so BannerData has to stay Serializable for
        // this cast to work.
        target.bannerData = (BannerData) state.getSerializable(BASE_KEY + "mBannerData");
        target.ignoreBannerLoad = state.getBoolean(BASE_KEY + "mIgnoreBannerLoad");
        target.page = state.getInt(BASE_KEY + "mPage");
        target.hasNext = state.getBoolean(BASE_KEY + "mHasNext");
        target.lastTimeLoadItem = state.getLong(BASE_KEY + "mLastTimeLoadItem");
        return parent.restoreInstanceState(target, state);
    }

    @Override
    public Bundle saveInstanceState(Object obj, Bundle state) {
        BasePeriodicTopItemGridFragment target = (BasePeriodicTopItemGridFragment) obj;
        parent.saveInstanceState(target, state);
        state.putSerializable(BASE_KEY + "mBannerData", target.bannerData);
        state.putBoolean(BASE_KEY + "mIgnoreBannerLoad", target.ignoreBannerLoad);
        state.putInt(BASE_KEY + "mPage", target.page);
        state.putBoolean(BASE_KEY + "mHasNext", target.hasNext);
        state.putLong(BASE_KEY + "mLastTimeLoadItem", target.lastTimeLoadItem);
        return state;
    }

}
