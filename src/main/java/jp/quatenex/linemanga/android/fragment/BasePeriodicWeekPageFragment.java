/*
 * Base for one weekday page inside a PeriodicWeekFragment; subclasses supply the reload, loading
 * and active-state hooks. The two final helpers reach the parent only when it is a
 * PeriodicWeekFragment. isParentEnabled reads its pageState.enabled and defaults to true for any
 * other parent. refreshParentPage asks it to refresh its pages, but only while this page is
 * visible.
 */
package jp.quatenex.linemanga.android.fragment;

import jp.quatenex.linemanga.android.data.PeriodicTopWeekDay;

public abstract class BasePeriodicWeekPageFragment extends BaseInTabFragment {

    protected int defaultWidth = 400;

    public abstract PeriodicTopWeekDay.PeriodicTopWeekDayType getWeekDayType();

    public abstract void reloadPage();

    public abstract void setPageLoading(boolean bIsLoading);

    public abstract void setPageActive(boolean isActive);

    public final boolean isParentEnabled() {
        if (getParentFragment() instanceof PeriodicWeekFragment) {
            return ((PeriodicWeekFragment) getParentFragment()).pageState.enabled;
        } else {
            return true;
        }
    }

    /**
     * Asks the parent week fragment to refresh while this page is visible to the user.
     */
    public final void refreshParentPage() {
        if (!this.getUserVisibleHint()) {
            return;
        }

        if (getParentFragment() instanceof PeriodicWeekFragment) {
            ((PeriodicWeekFragment) getParentFragment()).refreshPages();
        }
    }
}
