/*
 * Shows one page per day of the week, from the weekly list fetched for the gender argument, with a
 * tab strip over a looping pager. onCreateView builds the header and tab styling. It then either
 * requests the list through refreshPages or, when a list from an earlier view is still held, goes
 * straight to showPages. On success the chosen index comes from the tab argument or, with no tab,
 * from the day that matches the server's today. showPages then hands the pager a new adapter and
 * moves pager and strip to that index.
 */
package jp.quatenex.linemanga.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.api.PeriodicApi;
import jp.quatenex.linemanga.android.api.PeriodicWeekResponse;
import jp.quatenex.linemanga.android.data.PeriodicTopWeekDay;
import jp.quatenex.linemanga.android.network.ApiCallback;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.ui.LoopFragmentStatePagerAdapter;
import jp.quatenex.linemanga.android.ui.LoopPeriodicTopPagerTabStrip;
import jp.quatenex.linemanga.android.ui.LoopPeriodicViewPager;

/**
 * Free serials by day of the week: the weekly list of the given gender, one PeriodicWeekPageFragment
 * a day, opened on the given tab or else on today.
 */
public class PeriodicWeekFragment extends BaseInTabFragment {
    /**
     * Whether the pages show their header spacer; the pages read it while they are built.
     */
    public static class PageState {
        public boolean enabled = true;
    }

    public final PageState pageState = new PageState();
    private final PeriodicApi periodicApi = LineManga.createApi(PeriodicApi.class);
    private List<PeriodicTopWeekDay> weekDays;
    private int selectedIndex;
    LoopPeriodicViewPager viewPager;
    LoopPeriodicTopPagerTabStrip tabStrip;
    private View progressView;

    public static PeriodicWeekFragment newInstance(int gender) {
        // A tab index of -1 means no tab was chosen, so the list opens on today's day.
        return newInstance(gender, -1);
    }

    public static PeriodicWeekFragment newInstance(int gender, int tabIndex) {
        PeriodicWeekFragment fragment = new PeriodicWeekFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("key_gender", gender);
        bundle.putInt("key_tab_index", tabIndex);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.periodic_new_book_layout, container, false);
        ((TextView) view.findViewById(jp.quatenex.linemanga.android.R.id.header_center_text_title)).setText(R.string.week_day_free_book);
        view.findViewById(jp.quatenex.linemanga.android.R.id.header_under_bar).setVisibility(View.GONE);
        progressView = view.findViewById(jp.quatenex.linemanga.android.R.id.progress);
        viewPager = (LoopPeriodicViewPager) view.findViewById(jp.quatenex.linemanga.android.R.id.viewpager);
        tabStrip = (LoopPeriodicTopPagerTabStrip) view.findViewById(jp.quatenex.linemanga.android.R.id.tabs);
        tabStrip.setIndicatorTextViewResId(jp.quatenex.linemanga.android.R.id.text);
        tabStrip.setIndicatorActiveTextColor(getResources().getColor(R.color.header_tab_selected));
        tabStrip.setIndicatorTextColor(getResources().getColor(R.color.header_tab_unselected));
        // weekDays lives on the fragment, not on the view, so a view rebuilt for the same fragment
        // reuses it without a new request.
        if (weekDays == null) {
            refreshPages();
        } else {
            showPages();
        }
        return view;
    }

    /**
     * Valid only after the list has loaded, and only for indexes from 0 to the list size minus
     * one.
     */
    public final PeriodicTopWeekDay getWeekDay(int index) {
        return weekDays.get(index);
    }

    /**
     * Reads the weekly list again and rebuilds the pages.
     */
    public final void refreshPages() {
        progressView.setVisibility(View.VISIBLE);
        periodicApi.getWeekList(getArguments().getInt("key_gender")).enqueue(new ApiCallback<PeriodicWeekResponse>() {
            @Override
            public void success(PeriodicWeekResponse response) {
                super.success(response);
                // The response can arrive after the fragment was removed; in that case nothing is
                // stored or shown.
                if (!isAdded()) {
                    return;
                }
                weekDays = response.getResult().getWeekDays();
                int tabIndex = getArguments().getInt("key_tab_index", -1);
                // A tab index in range wins, e.g. tab 3 of 7 days selects 3. Out of range, e.g. 9
                // of 7, or -1, it falls back to 0.
                selectedIndex = tabIndex >= 0 && tabIndex < weekDays.size() ? tabIndex : 0;
                // The loop runs only when there is no tab index. It keeps the last day whose type
                // equals the server's today, and leaves 0 if none does.
                for (int i = 0; tabIndex < 0 && i < weekDays.size(); i++) {
                    if (weekDays.get(i).getWeekDayType() == response.getResult().getTodayWeekDayType()) {
                        selectedIndex = i;
                    }
                }
                showPages();
            }

            @Override
            public void failure(ApiResponse response) {
                super.failure(response);
                // Failure only hides the progress view; any pages already shown stay.
                progressView.setVisibility(View.GONE);
            }
        });
    }

    private void showPages() {
        progressView.setVisibility(View.GONE);
        // The pages are nested fragments, so they are managed by the child fragment manager.
        viewPager.setAdapter(new WeekPagerAdapter(getActivity(), getChildFragmentManager(), weekDays));
        tabStrip.setViewPager(viewPager);
        viewPager.setNearestCurrentItem(selectedIndex);
        tabStrip.setCursorPosition(selectedIndex);
    }

    static class WeekPagerAdapter extends LoopFragmentStatePagerAdapter implements LoopPeriodicTopPagerTabStrip.PagerTabStripAdapter {
        private final Context context;
        private final List<PeriodicTopWeekDay> weekDays;

        WeekPagerAdapter(Context context, FragmentManager fragmentManager, List<PeriodicTopWeekDay> weekDays) {
            super(fragmentManager);
            this.context = context;
            this.weekDays = weekDays;
        }

        @Override
        public final int getRealCount() {
            return weekDays.size();
        }

        @Override
        public final Fragment createFragment(int position) {
            // The page receives only its index; getWeekDay on this fragment returns the day at
            // that index.
            return PeriodicWeekPageFragment.newInstance(position);
        }

        @Override
        public final CharSequence getRealPageTitle(int position) {
            return context.getString(weekDays.get(position).getWeekDayType().getLabelResId());
        }

        @Override
        public final View createTabView(int position, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.common_header_tab, parent, false);
            ((TextView) view.findViewById(jp.quatenex.linemanga.android.R.id.text)).setText(getRealPageTitle(position));
            return view;
        }
    }
}
