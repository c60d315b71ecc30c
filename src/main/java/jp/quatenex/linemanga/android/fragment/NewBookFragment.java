/*
 * Builds a tabbed new-arrivals screen. onCreateView inflates a header and a FragmentTabHost, then
 * adds a comic tab, a light-novel tab only when AppConfig.isLightNovelHidden() is false, and a
 * subscribing tab. Each tab hosts NewBookListFragment with a Bundle holding its NewTabType under
 * "new_book_tab_type_key". The same key in this fragment's own arguments, set by newInstance,
 * picks the tab shown first on a fresh creation. onPause and onResume disable and re-enable the
 * tab widget.
 */
package jp.quatenex.linemanga.android.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.utils.DebugLog;

public class NewBookFragment extends BaseFragment {
    private TextView titleView;
    private FragmentTabHost tabHost;

    public enum NewTabType {BOOK, LIGHT_NOVEL, PERSONAL}

    /**
     * onCreateView reads the tab type back through getArguments(), so instances must come from
     * this method rather than the bare constructor.
     */
    public static NewBookFragment newInstance(NewTabType extra) {
        NewBookFragment f = new NewBookFragment();

        Bundle bdl = new Bundle();
        bdl.putSerializable("new_book_tab_type_key", extra);
        f.setArguments(bdl);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        DebugLog.trace();
        View view = inflater.inflate(R.layout.tab_layout_main, container, false);

        titleView = (TextView) view.findViewById(R.id.header_center_text_title);
        titleView.setText(R.string.new_arrival);
        titleView.setVisibility(View.VISIBLE);

        tabHost = (FragmentTabHost) view.findViewById(android.R.id.tabhost);

        // setup must run before any addTab call; the tab fragments go into R.id.content under the
        // child fragment manager, so they are nested inside this fragment.
        tabHost.setup(getActivity(), getChildFragmentManager(), R.id.content);

        // コミック
        View indicator = inflater.inflate(R.layout.new_book_tab, null, false);
        ((TextView) indicator.findViewById(R.id.text))
                .setText(R.string.comic);

        // The tag strings given to newTabSpec must match those chosen in the switch below, or
        // setCurrentTabByTag will not find the tab.
        TabHost.TabSpec comic = tabHost.newTabSpec("new_book_tab").setIndicator(indicator);
        Bundle bdl = new Bundle();
        bdl.putSerializable("new_book_tab_type_key", NewTabType.BOOK);
        tabHost.addTab(comic, NewBookListFragment.class, bdl);

        // When light novels are hidden, no tab is tagged "new_light_novel_tab", so a LIGHT_NOVEL
        // argument names a tab that does not exist.
        if (!AppConfig.isLightNovelHidden()) {
            // ライトノベル
            indicator = inflater.inflate(R.layout.new_book_tab, null, false);
            ((TextView) indicator.findViewById(R.id.text)).setText(R.string.novel_shorten);

            TabHost.TabSpec lightnovel = tabHost.newTabSpec("new_light_novel_tab").setIndicator(indicator);

            bdl = new Bundle();
            bdl.putSerializable("new_book_tab_type_key", NewTabType.LIGHT_NOVEL);
            tabHost.addTab(lightnovel, NewBookListFragment.class, bdl);

        }

        // 購読中
        indicator = inflater.inflate(R.layout.new_book_tab, null, false);
        ((TextView) indicator.findViewById(R.id.text))
                .setText(R.string.subscribing);

        TabHost.TabSpec personalSpec = tabHost.newTabSpec("new_personal_tab").setIndicator(indicator);

        bdl = new Bundle();
        bdl.putSerializable("new_book_tab_type_key", NewTabType.PERSONAL);
        tabHost.addTab(personalSpec, NewBookListFragment.class, bdl);

        // The requested tab is applied only on a fresh creation, so a recreated screen keeps the
        // tab restored from saved state instead of jumping back to the argument's tab.
        if (savedInstanceState == null) {
            String currentTab = null;
            switch ((NewTabType) getArguments().getSerializable(
                    "new_book_tab_type_key")) {
                case BOOK:
                    currentTab = "new_book_tab";
                    break;
                case LIGHT_NOVEL:
                    currentTab = "new_light_novel_tab";
                    break;
                case PERSONAL:
                    currentTab = "new_personal_tab";
            }

            // The switch covers every NewTabType value, so currentTab stays null only if the enum
            // gains a case not handled here.
            if (currentTab != null) {
                tabHost.setCurrentTabByTag(currentTab);
            }
        }
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Disabling the tab widget while paused stops tab taps from switching tabs until onResume
        // enables it again.
        if (tabHost != null && tabHost.getTabWidget() != null) {
            tabHost.getTabWidget().setEnabled(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (tabHost != null && tabHost.getTabWidget() != null) {
            tabHost.getTabWidget().setEnabled(true);
        }
    }

}
