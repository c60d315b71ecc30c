/*
 * Opens the coin history screen on the tab named by a string. Only "bonus" selects the bonus tab;
 * any other value, null included, selects the purchase tab.
 */
package jp.quatenex.linemanga.android;

import jp.quatenex.linemanga.android.fragment.CoinHistoryFragment;

class OpenCoinHistoryRunnable implements Runnable {

	final LineMangaMainActivity activity;
	final String tab;
	final boolean delayed;


	OpenCoinHistoryRunnable(LineMangaMainActivity activity, String tab, boolean delayed) {
		this.activity = activity;
		this.tab = tab;
		this.delayed = delayed;
	}


	@Override
	public void run() {

		CoinHistoryFragment.CoinHistoryTabType type;

		if ("bonus".equals(tab)) {
			type = CoinHistoryFragment.CoinHistoryTabType.TAB_BONUS;
		} else {
			type = CoinHistoryFragment.CoinHistoryTabType.TAB_PURCHASE;
		}

		// When delayed is set, the screen opens through openFragmentFromRoot. Otherwise it is set
		// directly as the HOME tab's fragment.
		if (delayed) {
			activity.openFragmentFromRoot(CoinHistoryFragment.newInstance(type));
		} else {
			activity.setTabFragment(LineMangaBaseTabActivity.TabType.HOME,
					CoinHistoryFragment.newInstance(type));
		}
	}

}
