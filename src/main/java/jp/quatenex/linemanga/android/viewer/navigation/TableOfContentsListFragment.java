/*
 * Shows a book's table of contents from the list in its arguments and reports a tapped entry to
 * the navigation listener. The adapter is made in onCreate and filled once the activity exists. An
 * absent or empty list hides the list view and shows an empty message instead. Rows show the entry
 * label and a one-based page number.
 */
package jp.quatenex.linemanga.android.viewer.navigation;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayList;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.epub.EpubTocInfo;

/**
 * 目次タブ
 */
public class TableOfContentsListFragment extends BaseBookNavigationListFragment {

	private TableOfContentsListAdapter adapter;

	public static Bundle createArguments(String bookId,
			ArrayList<EpubTocInfo> navigationInfoList) {
		Bundle bundle = new Bundle();
		bundle.putString("book_id", bookId);
		bundle.putSerializable("navigation_info", navigationInfoList);
		return bundle;
	}

	/**
	 * Reads the list from the arguments on each call rather than keeping a copy.
	 */
	private ArrayList<EpubTocInfo> getNavigationList() {
		return (ArrayList<EpubTocInfo>) getArguments().getSerializable(
				"navigation_info");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new TableOfContentsListAdapter(getActivity());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter is attached to the list view only in this branch, so an empty contents list
		// leaves the list with no adapter.
		if (getNavigationList() != null && getNavigationList().size() > 0) {
			adapter.clear();
			for (EpubTocInfo tocItem : getNavigationList()) {
				adapter.add(tocItem);
			}
			adapter.notifyDataSetChanged();

			mListView.setAdapter(adapter);
			mEmptyTextView.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);

		} else {
			mListView.setVisibility(View.GONE);
			mEmptyTextView
					.setText(R.string.page_booknavigation_tableofcontents_empty);
			mEmptyTextView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	final void onListItemClick(AdapterView<?> parent, View v, int position) {
		EpubTocInfo info = (EpubTocInfo) parent.getItemAtPosition(position);
		if (info != null && listener != null) {
			listener.onNavigationItemSelected(getArguments()
					.getString("book_id"), info.pageUrl, info.pageIndex);
		}
	}

	class TableOfContentsListAdapter extends
			BaseBookNavigationListAdapter<EpubTocInfo> {

		public TableOfContentsListAdapter(Context context) {
			super(context);
		}

		@Override
		final void bindView(ViewGroup parent, int position,
				BaseBookNavigationListAdapter<EpubTocInfo>.ViewHolder holder) {
			EpubTocInfo item = getItem(position);

			holder.text1.setText(item.label);

			// Stored indexes are zero-based: pageIndex 4 is shown through the page format string
			// as 5. A negative index means no page, so the second line is blanked.
			if (item.pageIndex >= 0) {
				holder.text2.setText(getString(
						R.string.page_booknavigation_bookmark_page,
						(item.pageIndex + 1)));
			} else {
				holder.text2.setText("");
			}

			// Only the first row shows the top separator.
			holder.sepTop.setVisibility(position == 0 ? View.VISIBLE
					: View.GONE);
		}
	}
}
