/*
 * Shows the paged results of one search, described by a SearchItem held in the fragment arguments,
 * and switches between a first-load spinner, a footer paging spinner, the result list and an
 * empty-state text and image. newInstance stores the item, and onCreateView builds the list and
 * sets up the header by item type. onCreateView then either starts the first page load or redraws
 * from an adapter kept from an earlier view. The SearchProductLoadAdapter reports back through the
 * LoadingAdapterEventListener callbacks, which toggle the spinners and call updateEmptyState. For
 * item type 2, onAttach finds an OnListTouchListener that is notified whenever the list is
 * touched.
 */
package jp.quatenex.linemanga.android.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.adapter.SearchProductLoadAdapter;
import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.data.GenreWord;
import jp.quatenex.linemanga.android.data.Magazine;
import jp.quatenex.linemanga.android.data.SearchItem;
import jp.quatenex.linemanga.android.data.SearchWord;
import jp.quatenex.linemanga.android.fragment.BaseSearchListTouchDetectFragment.OnListTouchListener;
import jp.quatenex.linemanga.android.utils.DebugLog;
import jp.quatenex.linemanga.android.utils.LineAnalyticsUtil;
import jp.quatenex.linemanga.android.utils.Utils;

/**
 * Fragment used on the search display screen.
 */
public class SearchResultListFragment extends BaseInTabFragment
		implements SearchProductLoadAdapter.LoadingAdapterEventListener {
	/**
	 * Created only while null, so it outlives a recreated view; its currentPage, loading and
	 * loadedCount fields decide which progress and empty views are shown.
	 */
	private SearchProductLoadAdapter adapter;
	private ListView resultListView;
	private TextView emptyText;
	private ImageView emptyImage;
	private ProgressBar progressBar;
	private ViewGroup footerProgressContainer;
	private View rootView;

	/**
	 * Assigned only in onAttach for item type 2, so for types 5 and 6 it stays null and
	 * ListTouchListener notifies nobody.
	 */
	private OnListTouchListener touchListener;

	public SearchResultListFragment() {
	}

	/**
	 * A new instance is created as well as setting the search data.
	 * @param searchItem Search conditions
	 * @return Search results list display fragment
	 */
	public static SearchResultListFragment newInstance(SearchItem searchItem) {
		SearchResultListFragment f = new SearchResultListFragment();

		Bundle args = new Bundle();
		// The key must match the one read in getSearchItem.
		args.putSerializable("search_item", searchItem);
		f.setArguments(args);

		return f;
	}

	/**
	 * Retrieves the search data.
	 * @return Search data
	 */
	private SearchItem getSearchItem() {
		// If the fragment was built without arguments, getArguments() is null and this throws a
		// NullPointerException.
		return (SearchItem) getArguments().getSerializable("search_item");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		SearchItem searchItem = getSearchItem();
		// handle touch only for word search
		if (searchItem.getItemType() != 2) {
			return;
		}

		// find touch listener
		if (getTargetFragment() != null && getTargetFragment() instanceof OnListTouchListener) {
			this.touchListener = (OnListTouchListener) getTargetFragment();
		} else if (getParentFragment() != null && getParentFragment() instanceof OnListTouchListener) {
			this.touchListener = (OnListTouchListener) getParentFragment();
		} else if (getActivity() instanceof OnListTouchListener) {
			this.touchListener = (OnListTouchListener) getActivity();
		} else {
			throw new ClassCastException("must implement OnListTouchListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		DebugLog.trace();

		rootView = inflater.inflate(R.layout.search_result_list_main, container, false);

		SearchItem searchItem = getSearchItem();
		// A missing item or item type 0 finishes the host activity, but the inflated root is still
		// returned because onCreateView must return a view.
		if (searchItem == null) {
			this.getActivity().finish();
			return rootView;
		}

		if (searchItem.getItemType() == 0) {
			this.getActivity().finish();
			return rootView;
		}

		// 結果リスト
		resultListView = (ListView) rootView.findViewById(jp.quatenex.linemanga.android.R.id.resultlist);
		TextView titleText = (TextView) rootView.findViewById(jp.quatenex.linemanga.android.R.id.header_center_text_title);
		int type = searchItem.getItemType();
		// Case 2 has no break and falls into 5 and 6, so a word search also hides the change bar
		// and gets the touch listener; types 3 and 4 show the genre or magazine name as the title,
		// and any other type leaves the title untouched.
		switch (type) {
			case 2:
				// word search : title text is not used
			case 5:
			case 6:
				// hide the change bar
				rootView.findViewById(jp.quatenex.linemanga.android.R.id.changebar).setVisibility(View.GONE);
				// notify the touch listener when the list is touched
				resultListView.setOnTouchListener(new ListTouchListener());
				break;
			case 3:
				GenreWord genreWord = (GenreWord) searchItem.getItem();
				titleText.setText(genreWord.name);
				titleText.setVisibility(View.VISIBLE);
				break;
			case 4:
				Magazine sman = (Magazine) searchItem.getItem();
				titleText.setText(sman.name);
				titleText.setVisibility(View.VISIBLE);
				break;
		}
		emptyText = (TextView) rootView.findViewById(jp.quatenex.linemanga.android.R.id.search_empty_text);
		emptyText.setVisibility(View.GONE);
		emptyImage = (ImageView) rootView.findViewById(jp.quatenex.linemanga.android.R.id.image);
		emptyImage.setVisibility(View.GONE);

		resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Headers and footers are added with null data and as not selectable, and a null
				// item is ignored.
				BookDTO book = (BookDTO) parent.getItemAtPosition(position);
				if (book == null)
					return;

				openBookDtoWithView(book, null);
			}
		});

		// The paging spinner in this footer stays hidden until onLoadStarted runs for a page after
		// the first.
		View footerView = inflater.inflate(R.layout.paging_footer, resultListView, false);
		footerProgressContainer = (ViewGroup) footerView.findViewById(jp.quatenex.linemanga.android.R.id.footer_progress_bar_base);
		footerProgressContainer.setVisibility(View.GONE);

		// The paging footer is added before the extra-space footer, so the spinner sits above the
		// bottom padding.
		resultListView.addFooterView(footerView, null, false);

		resultListView.addHeaderView(inflater.inflate(R.layout.header_extra_space, resultListView, false), null, false);
		resultListView.addFooterView(inflater.inflate(R.layout.footer_extra_space, resultListView, false), null, false);

		progressBar = (ProgressBar) rootView.findViewById(jp.quatenex.linemanga.android.R.id.progress);
		progressBar.setVisibility(View.GONE);

		// if it is a word search and the word is empty, search is not performed.
		if (type == 2 && TextUtils.isEmpty(((SearchWord) searchItem.getItem()).word)) {
			resultListView.setVisibility(View.GONE);
			emptyText.setVisibility(View.VISIBLE);
			emptyImage.setVisibility(View.VISIBLE);
			return rootView;
		}

		// search
		if (adapter == null) {
			adapter = new SearchProductLoadAdapter(this.getActivity(), searchItem);
		}
		adapter.listener = this;
		resultListView.setAdapter(adapter);
		DebugLog.debug("mAdapter item count = %d CurrentPage:%d", adapter.getCount(), adapter.currentPage);
		// A fresh adapter (no rows and currentPage 0 or less) starts the first page; the centre
		// spinner is shown only if loadNextPage left loading set. An adapter with rows shows the
		// footer spinner if a later page is still loading, or otherwise redraws the empty state.
		if (adapter.getCount() == 0 && adapter.currentPage <= 0) {
			adapter.loadNextPage();
			if (adapter.loading) {
				progressBar.setVisibility(View.VISIBLE);
			}
		} else {
			// already performed
			if (adapter.loading) {
				// loading the next page
				footerProgressContainer.setVisibility(View.VISIBLE);
			} else {
				updateEmptyState();
			}
		}

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		SearchItem searchItem = getSearchItem();
		// Type 4 with a Magazine item is tracked as "search_magazine" with its name; type 4 with
		// any other item tracks nothing; every other type is tracked as "search_result" with no
		// parameters.
		if (searchItem != null && searchItem.getItemType() == 4) {
			Map<String, String> params = new HashMap<String, String>();

			if (searchItem.getItem() instanceof Magazine) {
				Magazine sman = (Magazine) searchItem.getItem();
				params.put("magazine_name", sman.name);
				LineAnalyticsUtil.trackScreenWithParams("search_magazine", params);
			}
		} else {
			Map<String, String> params = new HashMap<String, String>();
			LineAnalyticsUtil.trackScreenWithParams("search_result", params);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see jp.quatenex.linemanga.android.adapter.SearchProductLoadAdapter.LoadingAdapterEventListener#onLoadStarted()
	 */
	@Override
	public final void onLoadStarted() {
		DebugLog.trace();
		// loading progress bar displayed in the first loading
		if (adapter.currentPage <= 0) {
			progressBar.setVisibility(View.VISIBLE);
		} else {
			// show footer paging
			footerProgressContainer.setVisibility(View.VISIBLE);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see jp.quatenex.linemanga.android.adapter.SearchProductLoadAdapter.LoadingAdapterEventListener#onLoadFinished()
	 */
	@Override
	public final void onLoadFinished() {
		DebugLog.trace();
		// The list and empty views are set from the new adapter counts before the spinners are
		// hidden.
		updateEmptyState();
		progressBar.setVisibility(View.GONE);
		footerProgressContainer.setVisibility(View.GONE);
	}

	/*
	 * (non-Javadoc)
	 * @see jp.quatenex.linemanga.android.adapter.SearchProductLoadAdapter.LoadingAdapterEventListener#onLoadCancelled()
	 */
	@Override
	public final void onLoadCancelled() {
		DebugLog.trace();
		progressBar.setVisibility(View.GONE);
		footerProgressContainer.setVisibility(View.GONE);
	}

	/*
	 * (non-Javadoc)
	 * @see jp.quatenex.linemanga.android.adapter.SearchProductLoadAdapter.LoadingAdapterEventListener#onLoadFailed(java.lang.Exception)
	 */
	@Override
	public final void onLoadFailed(Exception e) {
		DebugLog.trace();
		progressBar.setVisibility(View.GONE);
		footerProgressContainer.setVisibility(View.GONE);
		// Only a failure shows an error to the user; a cancelled load just hides the spinners.
		Utils.showError(this.getActivity(), e);
	}

	/**
	 * Display of information on the result of the search is controlled.
	 */
	private void updateEmptyState() {
		// The empty state needs both counts at zero; for example, getCount() 0 with loadedCount 3
		// still shows the list and hides the empty text.
		if (adapter.getCount() == 0 && adapter.loadedCount == 0) {
			resultListView.setVisibility(View.GONE);
			emptyText.setVisibility(View.VISIBLE);
			emptyImage.setVisibility(View.VISIBLE);
		} else {
			resultListView.setVisibility(View.VISIBLE);
			emptyText.setVisibility(View.GONE);
			emptyImage.setVisibility(View.GONE);
		}
	}

	/**
	 * Listener to detect touch of list.
	 *  BaseSearchListTouchDetectFragment.OnListTouchListener.onListTouched
	 * Used to call the method on the parent BaseSearchListTouchDetectFragment class
	 * @see jp.quatenex.linemanga.android.fragment.BaseSearchListTouchDetectFragment.OnListTouchListener
	 */
	class ListTouchListener implements View.OnTouchListener {

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning false leaves the touch to the list, so scrolling and item clicks still
			// work after the listener is notified.
			if (touchListener != null) {
				touchListener.onListTouched();
			}
			return false;
		}

	}

}
