/*
 * Shows the paged history of sticker records, with an empty view whose button jumps to the sticker
 * store. loadData asks for page pageNumber+1 and stores hasNext and the server's page. It appends
 * the returned logs, then sets hasLoadedData and calls updateEmptyState. That method chooses
 * between the empty view and the list only after a response has been handled. Tapping a row opens
 * the record's shop URL in an external browser when the LINE app is installed, and otherwise opens
 * the LINE market page.
 */
package jp.quatenex.linemanga.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.LineMangaBaseTabActivity;
import jp.quatenex.linemanga.android.adapter.StickerHistoryAdapter;
import jp.quatenex.linemanga.android.api.MissionStickerApi;
import jp.quatenex.linemanga.android.api.MissionStickerHistoryResult;
import jp.quatenex.linemanga.android.data.StickerHistoryData;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;
import jp.quatenex.linemanga.android.utils.LineAnalyticsUtil;
import jp.quatenex.linemanga.android.utils.LineUtils;
import jp.quatenex.linemanga.android.utils.PrefUtils;
import jp.quatenex.linemanga.android.utils.Utils;

public class StickerHistoryFragment extends BaseAutoLoadAndPagingListFragment {

	private ListView listView;
	/**
	 * Created only when null, so history already loaded is kept when the view is rebuilt.
	 */
	private StickerHistoryAdapter historyAdapter;
	private View emptyView;
	/**
	 * False until the first successful response is handled; it keeps the empty view from showing
	 * before any data has arrived, and the empty button's handler resets it.
	 */
	private boolean hasLoadedData;
	private MissionStickerApi missionStickerApi = LineManga.createApi(MissionStickerApi.class);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.sticker_history_main, container, false);
		TextView headerTitle = (TextView)rootView.findViewById(jp.quatenex.linemanga.android.R.id.header_center_text_title);
		headerTitle.setText(R.string.sticker_history);
		headerTitle.setVisibility(View.VISIBLE);

		emptyView = rootView.findViewById(jp.quatenex.linemanga.android.R.id.empty_view);
		emptyView.findViewById(jp.quatenex.linemanga.android.R.id.empty_button).setOnClickListener(new OnEmptyViewButtonClickListener());

		listView = (ListView)rootView.findViewById(jp.quatenex.linemanga.android.R.id.list);

		//フッターを一番下に追加
		View pagingFooter = inflater.inflate(R.layout.paging_footer,listView,false);
		View progressBarBase = pagingFooter.findViewById(jp.quatenex.linemanga.android.R.id.footer_progress_bar_base);

		// The paging footer is added before the spacer footer, so the spacer ends up below it at
		// the bottom of the list.
		listView.addFooterView(pagingFooter, null, false);
		footerProgressView = progressBarBase;

		hideFooterProgress();

		View headerSpace = inflater.inflate(R.layout.header_extra_space,listView,false);
		listView.addHeaderView(headerSpace, null, false);

		View footerSpace = inflater.inflate(R.layout.footer_extra_space,listView,false);

		listView.addFooterView(footerSpace, null, false);

		if (historyAdapter == null) {
			historyAdapter = new StickerHistoryAdapter(getActivity());
		}

		listView.setAdapter(historyAdapter);
		listView.setOnScrollListener(new AutoPagingListScrollListener());

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				StickerHistoryData data = (StickerHistoryData)parent.getItemAtPosition(position);
				// With the LINE app present, the record's shop URL goes to the external browser;
				// without it, the user is sent to the LINE market.
				if (LineUtils.isLineAppInstalled(getActivity())) {
					Utils.openExternalBrowser(getActivity(), data.line_shop_url);
				} else {
					LineUtils.openLineMarket(getActivity());
				}
			}
		});

		progressView = rootView.findViewById(jp.quatenex.linemanga.android.R.id.progress);

		// On a rebuilt view this reapplies the empty or list state at once; before the first load
		// it does nothing.
		updateEmptyState();

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		LineAnalyticsUtil.trackScreenWithParams("sticker_history", new HashMap<String, String>());
	}

	@Override
	protected final void loadData() {
		if (isLoading)
			return;

		showLoading();

		missionStickerApi.getMissionStickerHistoryList(pageNumber+1).enqueue(new DefaultErrorApiCallback() {
			@Override
			public void success(ApiResponse response) {
				MissionStickerHistoryResult result = (MissionStickerHistoryResult) response;

				super.success(result);

				if (isAdded()) {
					MissionStickerHistoryResult.Result resultResult = result.getResult();
					// Paging state is updated even when the page holds no data, so a final empty
					// page still ends auto-loading.
					autoLoading = resultResult.isHasNext();
					pageNumber = resultResult.getPage();

					if (resultResult.hasData()) {
						for (StickerHistoryData data : resultResult.getLogs()) {
							historyAdapter.add(data);
						}
						historyAdapter.notifyDataSetChanged();
					}

					// Set only after a successful response on an attached fragment, so a failed
					// first request leaves both the empty view and the list in their layout state.
					hasLoadedData = true;
					updateEmptyState();
				}

				hideLoading();
			}

			@Override
			public void failure(ApiResponse result) {
				super.failure(result);

				hideLoading();
			}

		});
	}

	@Override
	final void loadNextPage() {
		loadData();
	}

	/**
	 * Counts only the adapter's items, not the header and footer views. With zero items the empty
	 * view replaces the list; otherwise the list is shown, the stored sticker ids are cleared and
	 * onLoadingFinished is called.
	 */
	private void updateEmptyState() {
		if (!hasLoadedData) {
			return;
		}
		if (historyAdapter.getCount() == 0) {
			emptyView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			PrefUtils.getInstance(getActivity()).clearStickerIds();
			onLoadingFinished();
		}
	}

	@Override
	protected final BaseAdapter getAdapter() {
		return historyAdapter;
	}

	class OnEmptyViewButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Puts a new StickerFragment in the store tab, then clears the history and resets
			// paging. The next load starts again at page 1, and the empty state waits for a new
			// response.
			setTabFragment(LineMangaBaseTabActivity.TabType.STORE, new StickerFragment());
			if (historyAdapter != null) {
				historyAdapter.clear();
				historyAdapter.notifyDataSetChanged();
			}
			pageNumber = 0;
			autoLoading = false;
			hasLoadedData = false;
		}
	}
}
