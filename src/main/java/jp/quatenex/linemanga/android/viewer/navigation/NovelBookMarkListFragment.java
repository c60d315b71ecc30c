/*
 * Lists the saved bookmarks for one book and refreshes the list after each change. Each load reads
 * the current bookmarks for the book id from the reading store into the adapter, then shows the
 * empty message when nothing is left. Removing a bookmark deletes it by page URL and reloads.
 */
package jp.quatenex.linemanga.android.viewer.navigation;

import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;

import jp.quatenex.linemanga.android.epub.EpubTocInfo;
import jp.quatenex.linemanga.android.realm.AccessReadingManager;

/**
 * しおり一覧タブ
 */
public class NovelBookMarkListFragment extends BaseBookMarkListFragment {

	private AccessReadingManager readingManager;

	public static Bundle createArguments(String bookId) {
		Bundle bundle = new Bundle();
		bundle.putString("book_id", bookId);
		return bundle;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * The adapter and store are created on first use, so later loads reuse them. The adapter is
	 * cleared before refilling, so a null result leaves the list empty.
	 */
	@Override
	protected final void loadBookmarks() {

		if (adapter == null) {
			adapter = new BookMarkListAdapter(getActivity());
		}
		if (readingManager == null) {
			readingManager = new AccessReadingManager();
		}

		ArrayList<EpubTocInfo> bookMarkList = readingManager.getTocList(getActivity(), getBookId());
		adapter.clear();
		if (bookMarkList != null) {
			adapter.addAll(bookMarkList);
			adapter.notifyDataSetChanged();
		}
		updateEditMode();
		// The empty message depends on the adapter count after the refill, not on the raw result.
		mEmptyTextView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	protected final void removeBookmark(EpubTocInfo tocItem) {
		// Does nothing until a load has created the store. Deletion is keyed on the item's page
		// URL.
		if (readingManager != null && tocItem != null) {
			readingManager.removeToc(getActivity(), getBookId(), tocItem.pageUrl);
			loadBookmarks();
		}
	}
}
