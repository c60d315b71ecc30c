/*
 * Sets up the store tab of the tabbed manga screen. It registers an "all" store sub-tab backed by
 * MangaTabRootFragment and reselects the sub-tab chosen earlier, using an index held process-wide
 * on LineManga. Each later sub-tab switch is recorded both in that index and as a gender
 * preference, which is what the next visit reads back.
 */
package jp.quatenex.linemanga.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.LineMangaBaseTabActivity;
import jp.quatenex.linemanga.android.utils.PrefUtils;

public class BookStoreFragment extends BaseMangaTabFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentTab = LineMangaBaseTabActivity.TabType.STORE;
    }

    @Override
    final void inflateHeaderView(LayoutInflater inflater) {

        View view = createTabView(inflater, getString(R.string.tab_name_paid));

        TabHost.TabSpec spec = tabHost.newTabSpec(MangaTabRootFragment.Tab.STORE_ALL.name()).setIndicator(view);

        final Bundle newBundle = MangaTabRootFragment.newInstance(MangaTabRootFragment.Tab.STORE_ALL);
        tabHost.addTab(spec, MangaTabRootFragment.class, newBundle);

        int tabIndex;

        // Turns the stored index into a tab position by swapping 1 and 2. A stored 1 (male)
        // selects position 2, a stored 2 (female) selects position 1, and anything else, including
        // 0, selects position 0.
        switch (LineManga.getInstance().lastTabIndex) {
            case 1:
                tabIndex = 2;
                break;
            case 2:
                tabIndex = 1;
                break;
            default:
                tabIndex = 0;
        }

        // The selection is posted to the tab host's queue, so it runs later on the UI thread after
        // the tab above has been added. Any exception thrown by setCurrentTab is ignored.
        tabHost.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    tabHost.setCurrentTab(tabIndex);
                } catch (Exception e) { }
            }
        }, 1);

        // Tab ids are the MangaTabRootFragment.Tab names. Each known id writes the same code (0
        // all, 1 male, 2 female) to lastTabIndex and to the gender preference. Unknown ids change
        // neither.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                if ("STORE_MALE".equals(tabId)) {
                    LineManga.getInstance().lastTabIndex = 1;
                    PrefUtils.getInstance(getActivity()).setGender(1);
                } else if ("STORE_FEMALE".equals(tabId)) {
                    LineManga.getInstance().lastTabIndex = 2;
                    PrefUtils.getInstance(getActivity()).setGender(2);
                } else if ("STORE_ALL".equals(tabId)) {
                    LineManga.getInstance().lastTabIndex = 0;
                    PrefUtils.getInstance(getActivity()).setGender(0);
                }
            }
        });
    }
}
