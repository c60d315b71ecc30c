/*
 * Tab fragment for the indies section. onCreate marks the current tab as INDIES, and
 * inflateHeaderView adds a single tab whose indicator is a title view reading "indies" and whose
 * content is a MangaTabRootFragment for the INDIES tab.
 */
package jp.quatenex.linemanga.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineMangaBaseTabActivity;

public class IndiesTabFragment extends BaseMangaTabFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentTab = LineMangaBaseTabActivity.TabType.INDIES;
    }

    @Override
    final void inflateHeaderView(LayoutInflater inflater) {
        View titleView = inflater.inflate(R.layout.adult_store_top_title_layout, null, false);
        TextView titleTextView = (TextView) titleView.findViewById(jp.quatenex.linemanga.android.R.id.tab_text);
        titleTextView.setText(getString(R.string.indies));
        TabHost.TabSpec spec = tabHost.newTabSpec(MangaTabRootFragment.Tab.INDIES.name()).setIndicator(titleView);
        // The tab's tag is the INDIES tab name, and the root fragment gets the matching tab value.
        tabHost.addTab(spec, MangaTabRootFragment.class, MangaTabRootFragment.newInstance(MangaTabRootFragment.Tab.INDIES));
    }
}
