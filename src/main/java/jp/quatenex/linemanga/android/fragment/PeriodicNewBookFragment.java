/*
 * Hosts a looping pager of "new periodic" tabs, one per PeriodicNewBookTabType, each showing a
 * PERIODIC_NEW PeriodicListFragment for that gender. onCreate builds the adapter and reads an
 * optional tab to open, and onCreateView wires the tab strip to the pager. onActivityCreated gives
 * the adapter its tab list. On its first run it detaches and reattaches the fragment and stops
 * there. On the next run it waits 300 ms, sets tabReady and either jumps to the requested tab or
 * reports the current one. trackTabSelected reports a tab only once tabReady is true.
 */
package jp.quatenex.linemanga.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.ui.LoopFragmentStatePagerAdapter;
import jp.quatenex.linemanga.android.ui.LoopPeriodicTopPagerTabStrip;
import jp.quatenex.linemanga.android.ui.LoopPeriodicViewPager;
import jp.quatenex.linemanga.android.utils.DebugLog;
import jp.quatenex.linemanga.android.utils.LineAnalyticsUtil;

public class PeriodicNewBookFragment extends BaseInTabFragment {
    private PeriodicNewPagerAdapter pagerAdapter;
    LoopPeriodicTopPagerTabStrip tabStrip;
    private PeriodicNewBookTabType tabType;
    /**
     * Keeps analytics quiet while the pager is being set up; it is cleared at the start of every
     * onActivityCreated.
     */
    boolean tabReady;
    LoopPeriodicViewPager viewPager;
    /**
     * Makes the detach and reattach in onActivityCreated happen only once for this fragment
     * instance.
     */
    private boolean reattached;

    public static PeriodicNewBookFragment newInstance(PeriodicNewBookTabType tabType) {
        PeriodicNewBookFragment periodicNewBookFragment = new PeriodicNewBookFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("periodic_ranking_tab_type_key", tabType);
        periodicNewBookFragment.setArguments(bundle);
        return periodicNewBookFragment;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        DebugLog.trace();
        View view = layoutInflater.inflate(R.layout.periodic_new_book_layout, viewGroup, false);
        TextView textView = (TextView) view.findViewById(jp.quatenex.linemanga.android.R.id.header_center_text_title);
        textView.setText(R.string.new_periodic);
        textView.setVisibility(View.VISIBLE);
        view.findViewById(jp.quatenex.linemanga.android.R.id.header_under_bar).setVisibility(View.GONE);
        this.viewPager = (LoopPeriodicViewPager) view.findViewById(jp.quatenex.linemanga.android.R.id.viewpager);
        this.tabStrip = (LoopPeriodicTopPagerTabStrip) view.findViewById(jp.quatenex.linemanga.android.R.id.tabs);
        this.tabStrip.equalWidthTabs = true;
        this.tabStrip.setIndicatorTextViewResId(jp.quatenex.linemanga.android.R.id.text);
        this.tabStrip.setIndicatorActiveTextColor(getResources().getColor(R.color.header_tab_selected));
        this.tabStrip.setIndicatorTextColor(getResources().getColor(R.color.header_tab_unselected));
        this.tabStrip.setViewPager(this.viewPager);
        // The pager loops, so the listener reports getRealCurrentItem, the index into the tab
        // list, not the raw page position.
        this.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int i) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int i) {
                PeriodicNewBookFragment.trackTabSelected(PeriodicNewBookFragment.this, PeriodicNewBookFragment.this.viewPager.getRealCurrentItem());
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        this.tabReady = false;
        if (isAdded()) {
            // Until this list is set, getRealCount returns 0 and the pager shows no tabs.
            this.pagerAdapter.tabTypes = Arrays.asList(PeriodicNewBookTabType.values());
            this.viewPager.setAdapter(this.pagerAdapter);
            // The first pass commits a detach and attach and returns; the rebuilt view goes
            // through this method again with reattached set. Any exception from the commit is
            // swallowed, leaving tabReady false.
            if (!this.reattached) {
                this.reattached = true;
                try {
                    getFragmentManager().beginTransaction().detach(this).attach(this).commitAllowingStateLoss();
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            // tabType is cleared once read, so the requested tab is applied only once. Its ordinal
            // is its index in the tab list because that list is built from values(); for example,
            // FEMALE gives 1.
            if (this.tabType != null) {
                final int ordinal = this.tabType.ordinal();
                this.tabType = null;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // tabReady is set before the jump, so a page selection caused by it can be
                        // reported through onPageSelected.
                        PeriodicNewBookFragment.this.tabReady = true;
                        PeriodicNewBookFragment.this.viewPager.setNearestCurrentItem(ordinal);
                        PeriodicNewBookFragment.this.tabStrip.setCursorPosition(ordinal);
                    }
                }, 300L);
                return;
            }
            // With no requested tab, the tab on show is reported once setup has settled.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    PeriodicNewBookFragment.this.tabReady = true;
                    PeriodicNewBookFragment.trackTabSelected(PeriodicNewBookFragment.this, PeriodicNewBookFragment.this.viewPager.getRealCurrentItem());
                }
            }, 300L);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.pagerAdapter = new PeriodicNewPagerAdapter(getActivity(), getChildFragmentManager());
        if (getArguments() != null) {
            this.tabType = (PeriodicNewBookTabType) getArguments().getSerializable("periodic_ranking_tab_type_key");
        }
    }

    public static class PeriodicNewPagerAdapter extends LoopFragmentStatePagerAdapter implements LoopPeriodicTopPagerTabStrip.PagerTabStripAdapter {
        private Context context;
        private Fragment currentFragment;
        private List<PeriodicNewBookTabType> tabTypes;

        public PeriodicNewPagerAdapter(Context context, FragmentManager fragmentManager) {
            super(fragmentManager);
            this.context = context;
        }

        @Override
        public void setPrimaryItem(ViewGroup viewGroup, int i, Object obj) {
            super.setPrimaryItem(viewGroup, i, obj);
            this.currentFragment = (Fragment) obj;
        }

        @Override
        public final int getRealCount() {
            // Returns 0 until onActivityCreated sets tabTypes.
            return this.tabTypes == null ? 0 : this.tabTypes.size();
        }

        @Override
        public final Fragment createFragment(int i) {
            // i is used directly as an index into tabTypes, so it must lie between 0 and
            // getRealCount() - 1.
            PeriodicNewBookTabType periodicNewBookTabType = this.tabTypes.get(i);
            Bundle bundle = new Bundle();
            bundle.putString("type", PeriodicListFragment.TYPE.PERIODIC_NEW.name());
            // Gender codes 0, 1 and 2 match the all, male and female mapping in
            // PeriodicListFragment.createParamBuilder.
            bundle.putInt("gender", periodicNewBookTabType.gender);
            // in_tab makes the child's hasExtraSpaceHeader true, which stops the child from
            // tracking its own screen in onResume.
            bundle.putBoolean("in_tab", true);
            PeriodicListFragment periodicListFragment = new PeriodicListFragment();
            periodicListFragment.setArguments(bundle);
            return periodicListFragment;
        }

        @Override
        public final CharSequence getRealPageTitle(int i) {
            return this.context.getString(this.tabTypes.get(i).titleRes);
        }

        @Override
        public final View createTabView(int i, ViewGroup viewGroup) {
            View inflate = LayoutInflater.from(this.context).inflate(R.layout.common_header_tab, viewGroup, false);
            ((TextView) inflate.findViewById(jp.quatenex.linemanga.android.R.id.text)).setText(getRealPageTitle(i));
            return inflate;
        }
    }

    /**
     * Declaration order sets the tab order and the indexes that trackTabSelected maps to names.
     */
    public enum PeriodicNewBookTabType {
        ALL(R.string.total_book, 0),
        FEMALE(R.string.for_female, 2),
        MALE(R.string.for_male, 1);

        int gender;
        private int titleRes;

        PeriodicNewBookTabType(int titleRes, int gender) {
            this.titleRes = titleRes;
            this.gender = gender;
        }
    }

    // Reports the shown tab to analytics, only after the initial tab has been set up.
    static void trackTabSelected(PeriodicNewBookFragment periodicNewBookFragment, int i) {
        if (!periodicNewBookFragment.tabReady) {
            return;
        }
        HashMap hashMap = new HashMap();
        // Index 0 gives "all", 1 gives "female" and any other value, such as 2, gives "male",
        // matching the ALL, FEMALE, MALE order.
        if (i == 0) {
            hashMap.put("tab", "all");
        } else if (i == 1) {
            hashMap.put("tab", "female");
        } else {
            hashMap.put("tab", "male");
        }
        LineAnalyticsUtil.trackScreenWithParams("periodic_new", hashMap);
    }
}
