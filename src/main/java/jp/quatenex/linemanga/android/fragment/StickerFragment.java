/*
 * Shows a paged list of mission sticker campaigns under a header that carries the campaign's
 * key-visual image, and tapping a row opens a SeriesStickerFragment for that sticker's id.
 * loadData asks the API for page pageNumber+1. On success it takes hasNext into autoLoading and
 * the server's page into pageNumber, keeps the key-visual URL and appends the stickers to the
 * adapter built in onCreate. onCreateView builds the headers and footers and reapplies the stored
 * URL, so a rebuilt view shows the image that was already fetched. onPause saves the scroll
 * position and onResume restores it.
 */
package jp.quatenex.linemanga.android.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.adapter.StickerListAdapter;
import jp.quatenex.linemanga.android.api.MissionStickerApi;
import jp.quatenex.linemanga.android.api.MissionStickerCampaignResult;
import jp.quatenex.linemanga.android.data.MissionSticker;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;
import jp.quatenex.linemanga.android.utils.LineAnalyticsUtil;
import jp.quatenex.linemanga.android.utils.PicassoLoadingViewHoldCallback;

public class StickerFragment extends BaseAutoLoadAndPagingListFragment {

	/**
	 * Built once in onCreate and set on each new ListView, so stickers already loaded survive a
	 * rebuild of the view.
	 */
	private StickerListAdapter stickerAdapter;
	private ListView listView;
	/**
	 * -1 means nothing has been saved yet, and onResume only restores once onPause has recorded a
	 * position.
	 */
	private int savedFirstPosition = -1, savedTopOffset = 0;
	private View stampHeaderView;
	/**
	 * Kept so onCreateView can show the last fetched image; it is null before the first successful
	 * load, which hides the image.
	 */
	private String keyVisualUrl;
	private MissionStickerApi missionStickerApi = LineManga.createApi(MissionStickerApi.class);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		stickerAdapter = new StickerListAdapter(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.stamplist, container, false);
		//ヘッダー
		TextView headerTitle = (TextView)rootView.findViewById(jp.quatenex.linemanga.android.R.id.header_center_text_title);
		headerTitle.setVisibility(View.VISIBLE);
		headerTitle.setText(R.string.with_sticker);

		progressView = rootView.findViewById(jp.quatenex.linemanga.android.R.id.progress);

		listView = (ListView)rootView.findViewById(jp.quatenex.linemanga.android.R.id.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The header and footer views were added with null data, so a position on one of
				// them yields null and the click is ignored.
				MissionSticker sticker = (MissionSticker)parent.getItemAtPosition(position);
				if (sticker == null)
					return;
				SeriesStickerFragment nextFragment = SeriesStickerFragment.newInstance(sticker.id);
				showFragment(nextFragment);
			}
		});
		
		// The spacer header is added before the sticker header, so it sits above it at the top of
		// the list.
		View headerSpace = inflater.inflate(R.layout.header_extra_space,listView,false);
		listView.addHeaderView(headerSpace, null, false);
		// スタンプ一覧　ヘッダー
		stampHeaderView = inflater.inflate(R.layout.stampheader,listView,false);
		stampHeaderView.setTag("STAMP_HEADER");
		listView.addHeaderView(stampHeaderView, null, false);

		//フッターを一番下に追加
		View pagingFooter = inflater.inflate(R.layout.paging_footer,listView,false);
		View progressBarBase = pagingFooter.findViewById(jp.quatenex.linemanga.android.R.id.footer_progress_bar_base);

		// Headers and footers are all added before setAdapter, which older Android versions
		// require.
		listView.addFooterView(pagingFooter, null, false);
		// Must be assigned before hideFooterProgress, which works on footerProgressView.
		footerProgressView = progressBarBase;

		hideFooterProgress();

		View footerSpace = inflater.inflate(R.layout.footer_extra_space,listView,false);

		listView.addFooterView(footerSpace, null, false);

		listView.setAdapter(stickerAdapter);
		listView.setOnScrollListener(new AutoPagingListScrollListener());

		// On the first creation keyVisualUrl is still null, so this only hides the image until
		// loadData supplies a URL.
		loadKeyVisual(keyVisualUrl);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (savedFirstPosition != -1)
			listView.setSelectionFromTop(savedFirstPosition, savedTopOffset);
		LineAnalyticsUtil.trackScreen("sticker");
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			// getTop of the first child is the pixel offset of the partly scrolled row, so
			// setSelectionFromTop can restore the exact spot; for example, row 5 with top -40
			// comes back as row 5 shifted 40 pixels up. If listView is null, the exception is
			// printed and both saved values stay as they were.
			savedFirstPosition = listView.getFirstVisiblePosition();
			View vFirst = listView.getChildAt(0);
			savedTopOffset = (vFirst == null) ? 0 : vFirst.getTop();
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns early when the header is not built yet; an empty URL hides the image, and any other
	 * URL is loaded by Picasso with the header's progress view passed to the callback.
	 */
	private void loadKeyVisual(String stampTitleImageUrl) {
		if (stampHeaderView == null)
			return;

		ImageView pic = (ImageView)stampHeaderView.findViewById(jp.quatenex.linemanga.android.R.id.titleimage);
		if (pic == null)
			return;
		if (TextUtils.isEmpty(stampTitleImageUrl)) {
			pic.setVisibility(View.GONE);
			return;
		}
		pic.setVisibility(View.VISIBLE);

		LineManga.getPicasso().load(stampTitleImageUrl).into(pic,
				new PicassoLoadingViewHoldCallback((View) stampHeaderView.findViewById(jp.quatenex.linemanga.android.R.id.image_progress)));
	}

	@Override
	protected final void loadData() {
		// Skips the call while a request is marked in flight, so repeated scroll triggers don't
		// fetch the same page twice.
		if (isLoading)
			return;

		showLoading();

		// pageNumber holds the last page received, so with it at 0 the first request asks for page
		// 1.
		missionStickerApi.getMissionStickerCampaignList(pageNumber+1).enqueue(new DefaultErrorApiCallback() {
			@Override
			public void success(ApiResponse response) {
				MissionStickerCampaignResult result = (MissionStickerCampaignResult) response;

				super.success(result);

				// A response that arrives after the fragment is detached is dropped, but
				// hideLoading below still runs.
				if (isAdded()) {
					MissionStickerCampaignResult.Result listResult = result.getResult();
					if (listResult.hasData()) {
						MissionStickerCampaignResult.MissionStickerCampaign stickerCampaign = listResult.getMissionStickerCampaign();

						autoLoading = stickerCampaign.isHasNext();
						// The page number comes from the server rather than being counted locally.
						pageNumber = stickerCampaign.getPage();
						keyVisualUrl = stickerCampaign.getKeyVisualUrl();
						loadKeyVisual(keyVisualUrl);

						if (stickerCampaign.hasMissionStickerList()) {
							for (MissionSticker sticker : stickerCampaign.getMissionStickers()) {
								stickerAdapter.add(sticker);
							}
							stickerAdapter.notifyDataSetChanged();
						}
					}
				}

				// Called on both success and failure, so the loading state is always cleared.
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
		// pageNumber already points at the last page loaded, so the next page needs nothing more
		// than loadData.
		loadData();
	}

	@Override
	protected final BaseAdapter getAdapter() {
		return stickerAdapter;
	}
}
