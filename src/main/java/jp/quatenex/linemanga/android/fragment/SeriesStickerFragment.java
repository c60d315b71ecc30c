package jp.quatenex.linemanga.android.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.adapter.ListTypeItemAdapter;
import jp.quatenex.linemanga.android.api.MissionStickerApi;
import jp.quatenex.linemanga.android.api.MissionStickerBookListResult;
import jp.quatenex.linemanga.android.api.MissionStickerBookListResult.MissionStickerBookList;
import jp.quatenex.linemanga.android.eventbus.StoreBookPurchaseSuccessEvent;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;
import jp.quatenex.linemanga.android.utils.LineAnalyticsUtil;
import jp.quatenex.linemanga.android.utils.PicassoLoadingViewHoldCallback;
import jp.quatenex.linemanga.android.utils.PurchaseAnimationUtils;

public class SeriesStickerFragment extends BaseAutoLoadAndPagingListFragment {
	private View headerView;
	private ListTypeItemAdapter adapter;
	private ListView listView;

	/**
	 * The last page response, kept beyond the view's lifetime so the header can be rebound in
	 * onCreateView.
	 */
	private MissionStickerBookList stickerBookList;
	private MissionStickerApi api = LineManga.createApi(MissionStickerApi.class);

	// list position saved in onPause and restored in onResume
	private int savedFirstPosition = -1;
	private int savedOffset = 0;

	private ImageView itemImage;
	private RelativeLayout bookImageLayout;

	public SeriesStickerFragment() {
	}

	public static SeriesStickerFragment newInstance(String stickerId) {
		SeriesStickerFragment fragment = new SeriesStickerFragment();

		Bundle args = new Bundle();
		args.putString("sticker_id", stickerId);
		fragment.setArguments(args);

		return fragment;
	}

	private String getStickerId() {
		return getArguments().getString("sticker_id");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created in onCreate rather than onCreateView, so books already appended survive a
		// recreated view.
		adapter = new ListTypeItemAdapter(getActivity(), ListTypeItemAdapter.ListType.DEFAULT);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.booklist, container, false);
		listView = (ListView) v.findViewById(jp.quatenex.linemanga.android.R.id.booklist);

		View footer = inflater.inflate(R.layout.paging_footer, listView, false);
		ViewGroup footerProgressBarBase = (ViewGroup) footer.findViewById(jp.quatenex.linemanga.android.R.id.footer_progress_bar_base);
		listView.addFooterView(footer, null, false);
		// The paging spinner is stored in the inherited footerProgressView field before
		// hideFooterProgress is called.
		footerProgressView = footerProgressBarBase;
		hideFooterProgress();

		listView.addHeaderView(inflater.inflate(R.layout.header_extra_space, listView, false), null, false);
		listView.addFooterView(inflater.inflate(R.layout.footer_extra_space, listView, false), null, false);

		// The sticker header is added after the extra-space header and stays hidden until
		// bindStickerBookList has data.
		headerView = inflater.inflate(R.layout.stampseriesheader, listView, false);
		headerView.setTag("HEADER");
		headerView.setVisibility(View.GONE);
		listView.addHeaderView(headerView, null, false);

		listView.setOnScrollListener(new BaseAutoPagingListFragment.AutoPagingListScrollListener());
		listView.setOnItemClickListener(new BaseAutoPagingListFragment.ListTypeItemAdapterItemClickListener());
		listView.setAdapter(adapter);

		itemImage = (ImageView) v.findViewById(jp.quatenex.linemanga.android.R.id.item_image_for_animation);
		bookImageLayout = (RelativeLayout) v.findViewById(jp.quatenex.linemanga.android.R.id.bookimg_layout_for_anim);

		TextView titleText = (TextView) v.findViewById(jp.quatenex.linemanga.android.R.id.header_center_text_title);
		titleText.setVisibility(View.VISIBLE);
		titleText.setText(R.string.with_sticker);

		loadingView = v.findViewById(jp.quatenex.linemanga.android.R.id.progress);

		// On first creation stickerBookList is still null and nothing is bound; after a recreation
		// this redraws the header from the kept response.
		bindStickerBookList(stickerBookList);
		return v;
	}

	private void bindStickerBookList(MissionStickerBookList stickerBookList) {
		// A response that arrives while there is no view is skipped here and bound later from the
		// field by onCreateView.
		if (stickerBookList == null || headerView == null) {
			return;
		}

		((TextView) headerView.findViewById(jp.quatenex.linemanga.android.R.id.texttitle1)).setText(stickerBookList.title);
		((TextView) headerView.findViewById(jp.quatenex.linemanga.android.R.id.texttitle2)).setText(stickerBookList.description);

		ImageView titleimage = (ImageView) headerView.findViewById(jp.quatenex.linemanga.android.R.id.titleimage);
		// An empty key visual URL hides the image instead of starting a load.
		if (TextUtils.isEmpty(stickerBookList.key_visual_url)) {
			titleimage.setVisibility(View.GONE);
		} else {
			titleimage.setVisibility(View.VISIBLE);
			LineManga.getPicasso().load(stickerBookList.key_visual_url).into(titleimage,
					new PicassoLoadingViewHoldCallback((View) headerView.findViewById(jp.quatenex.linemanga.android.R.id.image_progress)));
		}
		((TextView) headerView.findViewById(jp.quatenex.linemanga.android.R.id.symbol)).setText("©" + stickerBookList.copyright);
		headerView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A missing sticker id only shows a toast; loadData also returns early for it, so nothing
		// is requested.
		if (TextUtils.isEmpty(getStickerId())) {
			Toast.makeText(getActivity().getApplicationContext(),
					getActivity().getApplicationContext().getString(R.string.error_sticker_not_found),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected final void loadData() {
		// The isLoading check stops overlapping requests for the same page.
		if (isLoading || TextUtils.isEmpty(getStickerId())) {
			return;
		}

		showLoading();
		// Requests one page past the last page returned; for example, after a response for page 2,
		// pageNumber is 2 and the next call asks for page 3.
		api.getMissionStickerBookList(getStickerId(), pageNumber + 1).enqueue(
				new DefaultErrorApiCallback() {
					@Override
					public void success(ApiResponse response) {
						MissionStickerBookListResult res = (MissionStickerBookListResult) response;
						super.success(res);

						// Once the fragment is no longer added, only the loading state is cleared
						// and no views are touched.
						if (!isAdded()) {
							hideLoading();
							return;
						}

						MissionStickerBookListResult.Result result = res.getResult();
						// A result with no data leaves autoLoading and pageNumber unchanged, so
						// the same page is requested next time.
						if (result.hasData()) {
							MissionStickerBookList stickerBookList = result.getMissionStickerBookList();
							autoLoading = stickerBookList.isHasNext();
							// The page number comes from the response rather than being
							// incremented locally.
							pageNumber = stickerBookList.getPage();
							SeriesStickerFragment.this.stickerBookList = stickerBookList;
							bindStickerBookList(stickerBookList);

							if (stickerBookList.hasBooks()) {
								adapter.addAll(stickerBookList.getBooks());
								adapter.notifyDataSetChanged();
							}
						}
						hideLoading();
					}

					@Override
					public void failure(ApiResponse response) {
						super.failure(response);
						hideLoading();
					}
				});
	}

	@Override
	final void loadNextPage() {
		loadData();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (savedFirstPosition != -1) {
			listView.setSelectionFromTop(savedFirstPosition, savedOffset);
		}

		// register for purchase events
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("sticker_id", getStickerId());

		LineAnalyticsUtil.trackScreenWithParams("sticker_series", params);
	}

	@Override
	public void onPause() {
		super.onPause();

		try {
			// The top of the first visible child is saved so the list can be restored to the same
			// pixel offset; any failure here is logged and the previous saved values remain.
			savedFirstPosition = listView.getFirstVisiblePosition();
			View v = listView.getChildAt(0);
			savedOffset = (v == null) ? 0 : v.getTop();
		} catch (Throwable t) {
			t.printStackTrace();
		}

		// Unregister if  in background
		EventBus.getDefault().unregister(this);
	}

	@Override
	protected final BaseAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void onEvent(StoreBookPurchaseSuccessEvent event) {
		super.onEvent(event);
		// The animation plays only when showPurchaseThumbnail returns true for the inherited
		// selectedItem.
		if (PurchaseAnimationUtils.showPurchaseThumbnail(getActivity(), this.selectedItem, this.itemImage, this.bookImageLayout, adapter)) {
			PurchaseAnimationUtils.playPurchaseAnimation(getActivity(), this.bookImageLayout);
		}
	}
}
