/*
 * Fills the free manga tab host with two tabs, both showing MangaTabRootFragment: the periodic tab
 * first, then the global ranking in global builds or the indies list otherwise. Each tab is tagged
 * with its Tab enum name and gets arguments built from the same enum value. onCreate marks the
 * fragment as the FREE tab type.
 */
package jp.quatenex.linemanga.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost.TabSpec;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineMangaMainActivity;
import jp.quatenex.linemanga.android.setting.AppConfig;

public class FreeMangaFragment extends BaseMangaTabFragment {

	@Override
	final void addTabs(LayoutInflater inflater) {

		// periodic
		View indicatorView = createTabIndicator(inflater,
				getString(R.string.free_serial_comic));
		TabSpec periodicSpec = tabHost.newTabSpec(
				MangaTabRootFragment.Tab.PERIODIC.name()).setIndicator(
				indicatorView);
		Bundle periodicBundle = MangaTabRootFragment.createArguments(MangaTabRootFragment.Tab.PERIODIC);
		tabHost.addTab(periodicSpec,
				MangaTabRootFragment.class, periodicBundle);

		// つぎのタブ（ランキングまたはインディーズ）で必要な変数を用意しておく
		MangaTabRootFragment.Tab tab;
		// The isGlobal() result picks both the tab and its label, so they match: global gives
		// GLOBAL_RANKING with the ranking label, anything else gives INDIES with the indies label.
		if (AppConfig.isGlobal()) {
			tab = MangaTabRootFragment.Tab.GLOBAL_RANKING;
		} else {
			tab = MangaTabRootFragment.Tab.INDIES;
		}
		int textResId;
		if (AppConfig.isGlobal()) {
			textResId = R.string.ranking;
		} else {
			textResId = R.string.indies;
		}

		// ランキングまたはインディーズ
		indicatorView = createTabIndicator(inflater,
    getString(textResId));
		TabSpec indiesSpec = tabHost.newTabSpec(tab.name())
				.setIndicator(indicatorView);
		Bundle indiesBundle = MangaTabRootFragment.createArguments(tab);
		tabHost.addTab(indiesSpec, MangaTabRootFragment.class,
				indiesBundle);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tabType = LineMangaMainActivity.TabType.FREE;
	}
}
