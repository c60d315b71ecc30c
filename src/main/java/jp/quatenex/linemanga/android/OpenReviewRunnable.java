/*
 * Opens the review list for an id, with the sort order chosen from a sort name.
 */
package jp.quatenex.linemanga.android;

import android.text.TextUtils;

import jp.quatenex.linemanga.android.fragment.ReviewFragment;
import jp.quatenex.linemanga.android.utils.SortType;

class OpenReviewRunnable implements Runnable {

	final LineMangaMainActivity activity;
	final String sortName;
	final String id;


	OpenReviewRunnable(LineMangaMainActivity activity, String sortName, String id) {
		this.activity = activity;
		this.sortName = sortName;
		this.id = id;
	}


	@Override
	public void run() {
		SortType sort = SortType.POST;
		// Only the exact name "iine" selects IINE. A null, empty or any other name falls back to
		// POST.
		if (!TextUtils.isEmpty(sortName) && "iine".equals(sortName)) {
			sort = SortType.IINE;
		}

		activity.showFragment(
				ReviewFragment.newInstanceWithSortType(id, sort));
	}

}
