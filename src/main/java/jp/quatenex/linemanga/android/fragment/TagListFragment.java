/*
 * Shows a paged list of books or products from one of several sources picked by the fragment
 * arguments. A ListType under "TAG_TYPE" selects a recommendation or history endpoint; without a
 * matching type, "ITEM_TYPE" plus "ID" selects a tag's book or product list. On success loadData
 * stores the result and updates paging state. It then appends the items through applyResult and
 * appendResult and binds the tag's name and banner into the title and a list header. onResume
 * redraws the rows, registers on EventBus and tracks a screen name chosen by list type, while
 * onPause unregisters; purchase events play a thumbnail animation over the list.
 */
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

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.adapter.ListTypeItemAdapter;
import jp.quatenex.linemanga.android.adapter.ListTypeItemAdapter.ListType;
import jp.quatenex.linemanga.android.api.TagApi;
import jp.quatenex.linemanga.android.api.TagItemListResponse;
import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.eventbus.StoreBookPurchaseSuccessEvent;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;
import jp.quatenex.linemanga.android.utils.LineAnalyticsUtil;
import jp.quatenex.linemanga.android.utils.PicassoLoadingViewHoldCallback;
import jp.quatenex.linemanga.android.utils.PurchaseAnimationUtils;
import jp.quatenex.linemanga.android.utils.ThumbnailsUtil;

import retrofit2.Call;

public class TagListFragment extends BaseAutoLoadAndPagingListFragment {

	/**
	 * Created in onCreate with the argument's list type, or TAG when the fragment was built for an
	 * item type.
	 */
	private ListTypeItemAdapter listAdapter;

	private ListView listView;
	/**
	 * Set by bindTag only when the tag has a name; onCreateView binds it again, so a rebuilt view
	 * gets back its title and banner.
	 */
	private TagItemListResponse.Tag tag;
	/**
	 * Last page result received; onResume uses it only to redraw the rows already in the adapter.
	 */
	private TagItemListResponse.Result result;

	private View rootView;
	private TextView titleView;
	private ViewGroup headerContainer;
	private RelativeLayout animationLayout;
	private ImageView imageForAnimation;

	private TagApi tagApi = LineManga.createApi(TagApi.class);

	public static TagListFragment newInstanceWithGender(ListType listType, String name, int gender) {
		// Each ListType factory stores the enum's name, which getListType turns back with valueOf.
		TagListFragment f = new TagListFragment();
		Bundle args = new Bundle();
		args.putString("TAG_TYPE", listType.name());
		args.putString("NAME", name);
		args.putInt("GENDER", gender);
		f.setArguments(args);
		return f;
	}

	public static TagListFragment newInstanceWithProductId(ListType listType, String name, String productId) {
		TagListFragment f = new TagListFragment();
		Bundle args = new Bundle();
		args.putString("TAG_TYPE", listType.name());
		args.putString("NAME", name);
		args.putString("PRODUCT_ID", productId);
		f.setArguments(args);
		return f;
	}

	/**
	 * ORDER is read only for analytics, and only for BOOK_RECOMMEND_BY_PRODUCT_ID.
	 */
	public static TagListFragment newInstanceWithProductIdAndOrder(ListType listType, String name, String productId, int order) {
		TagListFragment f = new TagListFragment();
		Bundle args = new Bundle();
		args.putString("TAG_TYPE", listType.name());
		args.putString("NAME", name);
		args.putString("PRODUCT_ID", productId);
		args.putInt("ORDER", order);
		f.setArguments(args);
		return f;
	}

	/**
	 * Sets no TAG_TYPE, so getListType returns null here and loadData takes the ITEM_TYPE
	 * branch.
	 */
	public static TagListFragment newInstanceForItemType(String id, String name, ItemType itemType) {
		TagListFragment itemTypeBooklistFragment = new TagListFragment();
		Bundle args = new Bundle();
		args.putString("ID", id);
		args.putString("NAME", name);
		args.putSerializable("ITEM_TYPE", itemType);
		itemTypeBooklistFragment.setArguments(args);
		return itemTypeBooklistFragment;
	}

	private ListType getListType() {
		// A missing or empty value gives null; a name that matches no constant makes valueOf throw
		// IllegalArgumentException.
		String type = getArguments().getString("TAG_TYPE");
		if (TextUtils.isEmpty(type)) {
			return null;
		}
		return ListType.valueOf(type);
	}

	private String getTagId() {
		return getArguments().getString("ID");
	}

	private String getName() {
		return getArguments().getString("NAME");
	}

	private int getOrder() {
		// -1 stands for no order given, and then onResume sends no "order" parameter.
		return getArguments().getInt("ORDER", -1);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listAdapter = new ListTypeItemAdapter(getActivity(), getListType() == null ? ListType.TAG : getListType());
		listAdapter.imageSizeType = ThumbnailsUtil.ImageSizeType.MIDDLE;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.booklist, container, false); //コンテナ

		listView = (ListView) rootView.findViewById(jp.quatenex.linemanga.android.R.id.booklist);

		//フッターを一番下に追加
		View pagingFooter = inflater.inflate(R.layout.paging_footer,listView,false);
		View progressBarBase = pagingFooter.findViewById(jp.quatenex.linemanga.android.R.id.footer_progress_bar_base);

		listView.addFooterView(pagingFooter, null, false);
		footerProgressView = progressBarBase;

		hideFooterProgress();

		View headerSpace = inflater.inflate(R.layout.header_extra_space,listView,false);
		listView.addHeaderView(headerSpace, null, false);

		View footerSpace = inflater.inflate(R.layout.footer_extra_space,listView,false);
		listView.addFooterView(footerSpace, null, false);

		// Inflated without a parent and kept hidden until bindTag puts a banner in it; it is added
		// after the spacer header, so the banner sits below the spacer.
		headerContainer = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.booklist_header_footer_base, null);
		headerContainer.setVisibility(View.GONE);
		listView.addHeaderView(headerContainer, null, false);

		listView.setAdapter(listAdapter);
		listView.setOnScrollListener(new AutoPagingListScrollListener());
		listView.setOnItemClickListener(new ListTypeItemAdapterItemClickListener());

		titleView = (TextView) rootView.findViewById(jp.quatenex.linemanga.android.R.id.header_center_text_title);
		titleView.setText(getName());
		titleView.setVisibility(View.VISIBLE);

		progressView = rootView.findViewById(jp.quatenex.linemanga.android.R.id.progress);

		// On the first creation tag is still null and this returns at once.
		bindTag(tag);

		imageForAnimation = (ImageView) rootView.findViewById(jp.quatenex.linemanga.android.R.id.item_image_for_animation);
		animationLayout = (RelativeLayout) rootView.findViewById(jp.quatenex.linemanga.android.R.id.bookimg_layout_for_anim);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (result != null) {
			// Passes append as false, so the cached page is only redrawn and not added a second
			// time.
			applyResult(result, false);
		}
		// Checked first so the same subscriber is never registered twice on the default EventBus.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		// analytics
		String trackingName = "";
		Map<String, String> params = new HashMap<String, String>();
		if (getListType() != null) {
			// List types without a case, and fragments without a list type, track an empty screen
			// name with empty params.
			switch (getListType()) {
				case RECOMMEND_LIST: {
					trackingName = "recommend_book";
					break;
				}
				case FREE_BOOK_RECOMMEND: {
					trackingName = "recommend_book_campaign";
					break;
				}
				case BOOK_RECOMMEND_BY_PRODUCT_ID: {
					trackingName = "home_itemrec_book";
					if (getOrder() != -1) {
						params.put("order", String.valueOf(getOrder()));
					}
					break;
				}
				case READING_BOOK_NEW: {
					trackingName = "new_personal";
					break;
				}
				case BOOK_HISTORY: {
					trackingName = "book_history";
					break;
				}
				case CUSTOM_TAG_STORE: {
					trackingName = "custom_tag_book";
					params.put("tag_id", getTagId());
					break;
				}
			}
		}
		LineAnalyticsUtil.trackScreenWithParams(trackingName, params);
	}

	@Override
	public void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}

	@Override
	protected final void loadData() {
		if (isLoading)
			return;

		showLoading();

		// Despite its name this is the Retrofit Call; the callback is attached when it is enqueued
		// below.
		Call<TagItemListResponse> callback;

		if (getListType() == ListType.RECOMMEND_LIST) {
			callback = tagApi.getRecommendList(pageNumber+1);
		} else if (getListType() == ListType.BOOK_RECOMMEND_BY_PRODUCT_ID) {
			callback = tagApi.getRecommendListByProduct(pageNumber+1, getArguments().getString("PRODUCT_ID"));
		} else if (getListType() == ListType.FREE_BOOK_RECOMMEND) {
			callback = tagApi.getBookCampaignRecommend(pageNumber+1);
		} else if (getListType() == ListType.READING_BOOK_NEW) {
			callback = tagApi.getPersonalRecentList(pageNumber+1);
		} else if (getListType() == ListType.BOOK_HISTORY) {
			callback = tagApi.getBookVisitHistory(pageNumber+1);
		} else {
			// Reached for a null list type and for any type without its own endpoint, such as TAG
			// or CUSTOM_TAG_STORE; then the item type and tag id pick the endpoint.
			ItemType itemType = (ItemType)getArguments().getSerializable("ITEM_TYPE");
			if (itemType == null) {
				// The loading state is cleared before returning, so it doesn't stay set when no
				// request is sent.
				hideLoading();
				return;
			}
			switch (itemType) {
				case BOOK:
					callback = tagApi.getTagBookList(getTagId(), pageNumber+1);
					break;
				case PRODUCT:
					callback = tagApi.getTagProductList(getTagId(), pageNumber+1);
					break;
				default:
					hideLoading();
					return;
			}
		}

		callback.enqueue(new DefaultErrorApiCallback() {
			@Override
			public void success(ApiResponse response) {
				TagItemListResponse result = (TagItemListResponse) response;

				super.success(result);

				if (isAdded()) {
					// Stored even when null; applyResult then does nothing and the paging values
					// stay as they were.
					TagListFragment.this.result = result.getResult();

					if (TagListFragment.this.result != null) {
						autoLoading = TagListFragment.this.result.isHasNext();
						pageNumber = TagListFragment.this.result.getPage();
					}

					applyResult(TagListFragment.this.result, true);
					if (TagListFragment.this.result != null && titleView != null) {
						// For a product-based recommendation opened without a name, the title
						// becomes the for_book_read text built from the product's name.
						if (getListType() == ListType.BOOK_RECOMMEND_BY_PRODUCT_ID && TextUtils.isEmpty(getName())) {
							if (TagListFragment.this.result.getProduct() != null) {
								titleView.setText(getString(R.string.for_book_read, TagListFragment.this.result.getProduct().name));
							}
						}
					}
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

	private void bindTag(TagItemListResponse.Tag tag) {
		// A null tag is ignored. A tag with a name becomes the cached tag and sets the title, and
		// a tag without one still has its banner checked.
		if (tag == null) {
			return;
		}

		String name = tag.getName();
		if (!TextUtils.isEmpty(name)) {
			TagListFragment.this.tag = tag;
			// ヘッダー
			if (titleView != null) {
				titleView.setText(name);
				titleView.setVisibility(View.VISIBLE);
			}
		}

		String bannerUrl = tag.getBannerImageUrl();
		// バナー
		if (!TextUtils.isEmpty(bannerUrl) && !"null".equals(bannerUrl)) {
			if (listView != null && headerContainer != null) {
				final ViewGroup headerView;
				// The tag lookup means the banner is only inflated once, so later pages do not
				// stack more banners, and it is skipped if the fragment has no activity.
				if (listView.findViewWithTag("HEADER_BANNER") == null && getActivity() != null) {
					headerView = (ViewGroup)LayoutInflater.from(getActivity()).inflate(R.layout.booklist_header, null);
					ImageView pic = (ImageView)headerView.findViewById(jp.quatenex.linemanga.android.R.id.header_banner);
					PicassoLoadingViewHoldCallback pcall = new PicassoLoadingViewHoldCallback((View) headerView.findViewById(jp.quatenex.linemanga.android.R.id.image_progress));
					LineManga.getPicasso().load(bannerUrl).into(pic, pcall);
					headerView.setTag("HEADER_BANNER");
					// Empties the container first, so it holds exactly one banner view.
					headerContainer.removeAllViews();
					headerContainer.addView(headerView);
					headerContainer.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * With append true, the page's items are added; with false, the existing rows are only
	 * redrawn. Nothing happens when neither a list type nor an item type was given.
	 */
	private void applyResult(TagItemListResponse.Result result, boolean append) {
		if (result == null) {
			return;
		}
		// Does nothing when neither a list type nor an item type was given in the arguments.
		if (getListType() != null || getArguments().getSerializable("ITEM_TYPE") != null) {
			if (append) {
				appendResult(result);
			} else {
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void appendResult(TagItemListResponse.Result result) {
		// Each page's tag is bound again, which can update the title and add the banner.
		TagItemListResponse.Tag tag = result.getTag();
		if (tag != null) {
			bindTag(tag);
		}
		if (result.hasData()) {
			ArrayList<BookDTO> books;
			// The first non-null list wins, in the order products, books, items; for example, a
			// page with both products and books shows only the products.
			if (result.getProducts() != null) {
				books = result.getProducts();
			} else if (result.getBooks() != null) {
				books = result.getBooks();
			} else {
				books = result.getItems();
			}
			listAdapter.addAll(books);
		}
		// Called even when the page has no data, so the rows are redrawn in either case.
		listAdapter.notifyDataSetChanged();
	}

	@Override
	final void loadNextPage() {
		loadData();
	}

	@Override
	protected final BaseAdapter getAdapter() {
		return listAdapter;
	}

	@Override
	public void onEvent(StoreBookPurchaseSuccessEvent event) {
		super.onEvent(event);
		// The animation plays only when showPurchaseThumbnail reports that it placed a thumbnail
		// for selectedItem.
		if (PurchaseAnimationUtils.showPurchaseThumbnail(getActivity(), selectedItem, imageForAnimation, animationLayout, listAdapter)) {
			PurchaseAnimationUtils.playPurchaseAnimation(getActivity(), animationLayout);
		}
	}
}
