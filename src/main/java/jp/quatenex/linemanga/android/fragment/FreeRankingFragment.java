/*
 * Shows the weekly free ranking as a paged grid. loadNextPage asks RankingApi for the page after
 * the current one. On success the callback stores hasNext and the returned page, appends the books
 * to products and rebuilds the adapter from the whole list in loadItems; both success and failure
 * clear the loading flag and hide the loading views. While this page is visible, loadMore hides
 * and onNavBarShown shows the tab bar of the grandparent BaseMangaTabFragment.
 */
package jp.quatenex.linemanga.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.adapter.PeriodicTopItemListAdapter.AdapterItem;
import jp.quatenex.linemanga.android.adapter.PeriodicTopItemListAdapter.Type;
import jp.quatenex.linemanga.android.api.RankingApi;
import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;
import jp.quatenex.linemanga.android.utils.AnalyticsUtils;

public class FreeRankingFragment extends BasePeriodicTopItemGridFragment {
	private RankingApi rankingApi = LineManga.createApi(RankingApi.class);

	ArrayList<BookDTO> products;

	@Override
	protected final Type getListType() {
		return Type.RANKING;
	}

	@Override
	protected final void refreshData() {
		products = null;
	}

	@Override
	protected final boolean hasCachedItems() {
		return products == null;
	}

	@Override
	protected final int getEmptyViewLayoutId() {
		return R.layout.periodic_top_page_extra_global_header;
	}

	@Override
	protected final void loadNextPage() {
		// page is updated only from the server's reply in the callback, so each request asks for
		// the page after the last one delivered.
		int nextPage = page+1;
		loading = true;
		updateLoadingState();
		rankingApi.getProductWeeklyRankingList(nextPage, rankingCallback);
	}
	
	private DefaultErrorApiCallback<RankingApi.FreeWeeklyRankingResponse> rankingCallback =
			new DefaultErrorApiCallback<RankingApi.FreeWeeklyRankingResponse>() {
				@Override
				public void failure(ApiResponse error) {
					super.failure(error);
					loading = false;
					hideLoadingViews();
				}

				@Override
				public void success(RankingApi.FreeWeeklyRankingResponse response) {
					super.success(response);

					RankingApi.FreeWeeklyRankingResponse.Result result = response.getResult();

					hasNext = result.isHasNext();
					page = result.getPage();

					if (products == null) {
						products = new ArrayList<BookDTO>();
					}

					// Pages are appended, so products holds every book loaded since refreshData
					// last cleared it, and loadItems redraws from that full list.
					products.addAll(result.getFrees());
					loadItems();

					loading = false;
					hideLoadingViews();
				}
			};

	@Override
	protected final void loadItems() {
		// The reply can arrive after the fragment is detached, and getResources() below needs an
		// attached fragment.
		if (!isAdded()) {
			return;
		}

		// Change notifications are off while clearing and refilling, so the grid redraws once at
		// the end rather than once for each item.
		adapter.setNotifyOnChange(false);
		adapter.clear();

		for (BookDTO item : products) {
			adapter.addItem(item);
		}

		// toFill is the count of empty cells that completes the last row: 3 columns and 7 items
		// give (3-1) - (7+2)%3 = 2, for 9 cells; 6 items give 2 - 8%3 = 0; 0 items also give 0.
		int columns = getResources().getInteger(R.integer.periodic_top_page_grid_num_columns);
		// Pad the last grid row with empty cells
		int toFill = (columns - 1) - (adapter.getCount() + columns - 1) % columns;

		for (int i = 0; i < toFill; ++i) {
			AdapterItem emptyItem = AdapterItem.createEmpty();
			adapter.add(emptyItem);
		}

		adapter.setNotifyOnChange(true);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected final boolean shouldShowEmptyView() {
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
		AnalyticsUtils.sendScreenViewById(getActivity(),
				R.string.ga_periodic_top_ranking);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Shows the tabs again on stop, so a tab bar hidden by loadMore is not left hidden.
		onNavBarShown();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		return v;
	}

	@Override
	protected final void loadMore() {
		 // The tab fragment sits two levels up; the tabs are changed only while this page has the
		 // user-visible hint.
		 if (getUserVisibleHint() && getParentFragment().getParentFragment() instanceof BaseMangaTabFragment) {
		 ((BaseMangaTabFragment) getParentFragment().getParentFragment()).hideTabs();
		 }
	}

	@Override
	protected final void onNavBarShown() {
		 if (getUserVisibleHint() && getParentFragment().getParentFragment() instanceof BaseMangaTabFragment) {
		 ((BaseMangaTabFragment) getParentFragment().getParentFragment()).showTabs();
		 }
	}
}
