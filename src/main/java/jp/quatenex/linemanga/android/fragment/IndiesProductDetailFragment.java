/*
 * A detail screen for an indies product: a header with cover, title, counts, action buttons and
 * summary sits above a paged chapter list. onResume fetches the product, bindProductResult fills
 * the header, and loadBookList then fetches 90-book pages, extending the loaded range both
 * downward and upward as the list scrolls. The fields firstPage, lastPage, hasNextPage and
 * loadingBooks are shared by the scroll listener, the sort toggle and the network callbacks. They
 * keep requests from overlapping and decide which page comes next. Bookmark, author and comment
 * buttons each start their own request or screen.
 */
package jp.quatenex.linemanga.android.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.CommentListActivity;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.R;
import jp.quatenex.linemanga.android.adapter.BasePeriodicSeriesListAdapter;
import jp.quatenex.linemanga.android.adapter.PeriodicSeriesListAdapter;
import jp.quatenex.linemanga.android.adapter.PeriodicSeriesListTabletAdapter;
import jp.quatenex.linemanga.android.api.IndiesApi;
import jp.quatenex.linemanga.android.api.IndiesProductBookListResult;
import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.data.IndiesBook;
import jp.quatenex.linemanga.android.data.IndiesProduct;
import jp.quatenex.linemanga.android.data.IndiesProductResult;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;
import jp.quatenex.linemanga.android.utils.AlertDialogHelper;
import jp.quatenex.linemanga.android.utils.CustomSpannableManager;
import jp.quatenex.linemanga.android.utils.LineAnalyticsUtil;
import jp.quatenex.linemanga.android.utils.PicassoLoadingViewHoldCallback;
import jp.quatenex.linemanga.android.utils.PrefUtils;
import jp.quatenex.linemanga.android.utils.SortOrderUtil;
import jp.quatenex.linemanga.android.utils.Utils;
import jp.wasabeef.blurry.Blurry;

public class IndiesProductDetailFragment extends BaseDetailFragment {

	/**
	 * True when the list is sorted oldest episode first; it is also sent to the book list API as
	 * sort value 0, and 1 otherwise.
	 */
	boolean oldestFirst;
	boolean needsRefresh;
	private View headerView;
	private TextView seriesOrderText;
	private PeriodicSeriesListAdapter seriesAdapter;
	private PeriodicSeriesListTabletAdapter tabletSeriesAdapter;
	String productId;
	String openViewerId;
	private Button bookmarkButton;
	IndiesProductResult.Result productResult;
	private ImageView thumbnailView;
	private ImageView blurView;
	IndiesApi api = LineManga.createApi(IndiesApi.class);
	/**
	 * firstPage is one below the lowest page loaded and lastPage is the highest page loaded. Both
	 * start at -1, so the first product response sees them as equal and sets up paging.
	 */
	int firstPage = -1;
	int lastPage = -1;
	private boolean hasNextPage;
	private int scrollPosition;
	/**
	 * Volume to scroll to once it appears in the list; set to -1 after one attempt so the jump
	 * happens only once.
	 */
	Integer targetVolume;
	private boolean analyticsSent;
	/**
	 * Guard against overlapping book list requests; the scroll listener and the sort toggle both
	 * check it before asking for a page.
	 */
	boolean loadingBooks;
	boolean loadingProduct;
	boolean fetchingFirstBook;
	IndiesBook firstBook;
	@InjectView(R.id.chapter_list)
	ListView mChapterList;
	@InjectView(R.id.header_base)
	View mHeader;
	@InjectView(R.id.empty_view_base)
	View mNoDistributeView;
	@InjectView(R.id.periodic_detail_title_base)
	View mTitleView;


	public static IndiesProductDetailFragment newInstance(String id) {
		return newInstance(id, null);
	}

	/**
	 * The second argument is stored as open_viewer_id; when it is set, that book is opened in the
	 * viewer after the first page of books loads.
	 */
	public static IndiesProductDetailFragment newInstance(String id, String productId) {
		Bundle args = new Bundle();
		args.putString("product_id", id);
		args.putString("open_viewer_id", productId);
		IndiesProductDetailFragment fragment = new IndiesProductDetailFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			productId = getArguments().getString("product_id");
			openViewerId = getArguments().getString("open_viewer_id");
		}
		// Reads the sort order saved per product, so each product remembers its own order.
		oldestFirst = SortOrderUtil.isSortOrderSet(getActivity(), productId);
		if (Utils.isTablet(getActivity())) {
			tabletSeriesAdapter = new PeriodicSeriesListTabletAdapter(getActivity());
			tabletSeriesAdapter.setAscending(oldestFirst);
		}
		else {
			seriesAdapter = new PeriodicSeriesListAdapter(getActivity());
			seriesAdapter.setAscending(oldestFirst);
		}

		// Opens only rows whose type is INDIES_BOOK; other rows and null selections are ignored.
		getSeriesAdapter().setItemSelectListener(new BasePeriodicSeriesListAdapter.ItemSelectListener() {
			@Override
			public void onItemSelected(BookDTO item) {
				if (item != null && ItemType.INDIES_BOOK.equals(item.type)) {
					openItem(item.getIndiesBook().getId());
				}
			}
		});
	}

	/**
	 * Returns whichever of the two adapters onCreate built for this device class; the other one
	 * stays null.
	 */
	final BasePeriodicSeriesListAdapter getSeriesAdapter() {
		if (Utils.isTablet(getActivity())) {
			return tabletSeriesAdapter;
		}
		else {
			return seriesAdapter;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) inflater.inflate(jp.linebd.lbdmanga.R.layout.indies_product_detail, container, false);
		ButterKnife.inject(this, view);
		setupRecyclerLayout(view);
		hideContent();
		mNoDistributeView.setVisibility(View.GONE);

		// Loads pages by scrolling position alone; loadBookList and the loadingBooks check stop a
		// request from firing again while one is in flight.
		mChapterList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
								 int totalItemCount) {
				if (totalItemCount == 0) {
					return;
				}
				if (visibleItemCount > 0) {
					// The last visible row has reached the end of the list, header and footer
					// included, so the next page is loaded if the server reported one.
					if (firstVisibleItem + visibleItemCount >= totalItemCount) {
						if (hasNextPage && !loadingBooks) {
							loadBookList(lastPage + 1, false);
						}
					}
					// At the top with pages still above the loaded range, page firstPage is
					// loaded; loadBookList then treats it as a previous page and prepends it.
					if (firstVisibleItem == 0 && firstPage > 0 && !loadingBooks) {
						loadBookList(firstPage, false);
					}
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}
		});

		headerView = inflater.inflate(jp.linebd.lbdmanga.R.layout.indies_product_detail_header, mChapterList, false);
		// The header and footer are added before setAdapter, which older ListView versions
		// require.
		mChapterList.addHeaderView(headerView);

		View footerView = LayoutInflater.from(getActivity()).inflate(jp.linebd.lbdmanga.R.layout.footer_extra_space_for_common_margin, mChapterList, false);
		mChapterList.addFooterView(footerView);

		mChapterList.setAdapter(getSeriesAdapter());

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (productResult != null) {
			bindProductResult(productResult);
		}

		if (needsRefresh) {
			oldestFirst = SortOrderUtil.isSortOrderSet(getActivity(), productId);
		}

		// The product is fetched on the first resume, or again after a return from the activity
		// that set needsRefresh. The spinner appears only when there is nothing cached to show
		// yet.
		if (productResult == null || needsRefresh) {
			if (!loadingProduct) {
				loadingProduct = true;
				if (productResult == null) {
					showProgress();
				}
				api.getProductDetail(productId).enqueue(new DefaultErrorApiCallback() {
					@Override
					public void success(ApiResponse response) {
						final IndiesProductResult result = (IndiesProductResult) response;
						super.success(result);
						loadingProduct = false;
						hideProgress();
						if (getActivity() != null && isAdded()) {
							bindProductResult(result.getResult());
							if (getSeriesAdapter() != null) {
								// Paging is reset only when nothing is loaded yet (both still -1,
								// or equal) or a refresh was asked for; otherwise the loaded pages
								// are kept.
								if (firstPage == lastPage || needsRefresh) {
									getSeriesAdapter().clear();
									oldestFirst = SortOrderUtil.isSortOrderSet(getActivity(), productId);
									if (productResult.lastReadVolume == null) {
										firstPage = 0;
										lastPage = 0;
									} else {
										// && binds tighter than ||, so the last read volume
										// becomes the target when the list is empty and no target
										// is set, or whenever a refresh is pending.
										if (getSeriesAdapter().isEmpty() && targetVolume == null || needsRefresh) {
											targetVolume = productResult.lastReadVolume;
										}
										// Starts paging at the page index returned for the last
										// read volume, using the same page size of 90 that
										// loadBookList requests. Both bounds equal it, so the next
										// load fetches the page after it and pages above are
										// prepended when the user scrolls up.
										firstPage = productResult.getLastReadIndex(90, oldestFirst);
										lastPage = firstPage;
									}
									needsRefresh = false;
									// Loading page lastPage + 1 gives page 1 when there is no last
									// read volume, because both bounds are 0.
									loadBookList(lastPage + 1, false);
								}
								getSeriesAdapter().notifyDataSetChanged();
							}
						}
					}

					@Override
					public void failure(ApiResponse response) {
						super.failure(response);
						loadingProduct = false;
						hideProgress();
						// Drops the pending viewer request, so a failed product load never opens a
						// book later.
						openViewerId = null;
					}
				});
			}
		}

		LineAnalyticsUtil.trackScreen("description_indies");
		if (!analyticsSent) {
			LineAnalyticsUtil.trackScreenImpression("description_indies", "description_indies_button");
			analyticsSent = true;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results for this request code mark the screen stale; the next onResume then
		// refetches the product and restarts paging.
		if (requestCode == 10003) {
			needsRefresh = true;
		}
	}

	@Override
	protected final String getContentId() {
		return productId;
	}

	@Override
	protected final ItemType getItemType() {
		return ItemType.INDIES_PRODUCT;
	}

	private void showNoDistributeView() {
		hideContent();
		mNoDistributeView.setVisibility(View.VISIBLE);
		mNoDistributeView.findViewById(R.id.no_serialization_btn).setVisibility(View.GONE);
	}

	@Override
	protected final void onPeriodicItemsLoaded(List<BookDTO> items) {
		// no op
	}

	/**
	 * With replace true, the loaded page replaces the whole list instead of being appended; the
	 * sort toggle uses this. A page at or below firstPage is always prepended, whatever replace
	 * says.
	 */
	private void loadBookList(final int page, final boolean replace) {
		if (loadingBooks) {
			return;
		}
		// Stops here when the product is known to have nothing distributed, so no empty list
		// requests are made.
		if (productResult != null && !productResult.getProduct().hasDistributed()) {
			// don't fetch any more books if there will be no books to fetch
			return;
		}
		showProgress();
		loadingBooks = true;
		// Requests 90 books per page, with sort value 0 for oldest first and 1 for newest first.
		api.getProductBookList(productId, page, oldestFirst ? 0 : 1, 90).enqueue(new DefaultErrorApiCallback() {
			@Override
			public void success(ApiResponse response) {
				IndiesProductBookListResult result = (IndiesProductBookListResult) response;
				super.success(result);
				hideProgress();
				loadingBooks = false;
				if (isAdded() && getActivity() != null) {
					IndiesProductBookListResult.Result data = result.getResult();
					int thisPage = data.getPage();
					boolean gettingPrevious = false;
					// Example: with firstPage 2 and lastPage 2, page 3 is a next page and sets
					// hasNextPage, lastPage 3. Page 2 then counts as previous and sets firstPage
					// to 1, and page 1 sets it to 0. After that the scroll listener stops asking
					// for earlier pages.
					if (thisPage <= firstPage) {
						gettingPrevious = true;
						firstPage = thisPage - 1;
					} else {
						hasNextPage = data.isHasNext();
					}
					if (thisPage > lastPage) {
						lastPage = thisPage;
					}

					// The header stays visible while appending to a list, or once the first page is reached
					boolean feedContainsData = (!getSeriesAdapter().isEmpty() && !gettingPrevious) || firstPage == 0;

					// The header is shown when appending to a list that already has rows, or once
					// page 1 has loaded (firstPage 0). It stays hidden while earlier pages are
					// still missing above.
					headerView.setVisibility(feedContainsData ? View.VISIBLE : View.GONE);

					List<BookDTO> bookDTOList = new ArrayList<>();
					for (IndiesBook detail : data.getBooks()) {
						bookDTOList.add(BookDTO.getBookDTO(detail));
					}
					if (CollectionUtils.isEmpty(bookDTOList) || getSeriesAdapter() == null) {
						return;
					}

					if (gettingPrevious) {
						// remember currently selected position
						int addedRows = bookDTOList.size();
						// On tablets the rows hold three books, so the count is rounded up to
						// whole rows: 7 books become (7 + 2) / 3 = 3 rows.
						if (Utils.isTablet(getActivity())) {
							addedRows += 2; // round up to
											// rows of three
							addedRows /= 3;
						}
						// Records the first visible row shifted by the added rows, and the pixel
						// offset of the first row after the header, so the view stays put after
						// the insert.
						int selectionPosition = mChapterList.getFirstVisiblePosition() + addedRows;
						View firstVisibleViewItem = mChapterList.getChildAt(mChapterList.getHeaderViewsCount());
						int selectionTop = firstVisibleViewItem == null ? 0 : firstVisibleViewItem.getTop();
						// adjust current position
						for (int i = 0, index = bookDTOList.size() - 1; i <= index; i++) {
							// Inserting each book at its own index keeps the page's order at the
							// top of the list.
							getSeriesAdapter().insert(bookDTOList.get(i), i);
						}
						// Restores the saved position, so prepending does not make the visible
						// rows jump.
						mChapterList.setSelectionFromTop(selectionPosition, selectionTop);
					}
					else if (replace) {
						// Change notifications are paused so clear and addAll trigger a single
						// redraw instead of two.
						getSeriesAdapter().setNotifyOnChange(false);
						getSeriesAdapter().clear();
						getSeriesAdapter().addAll(bookDTOList);
						getSeriesAdapter().setNotifyOnChange(true);
						getSeriesAdapter().notifyDataSetChanged();
						mChapterList.scrollTo(0, scrollPosition);
					}
					else {
						getSeriesAdapter().addAll(bookDTOList);
					}

					// Find book to jump to
					if (targetVolume != null && targetVolume.intValue() != -1) {
						// Only the first book whose volume matches is used; on tablets its index
						// is divided by three to get the row, then the header rows are added.
						for (int i = 0; i <= getSeriesAdapter().getBookCount() - 1; i++) {
							BookDTO book = getSeriesAdapter().getItem(i);
							if (book != null && targetVolume.intValue() == book.volume) {
								int index = i;
								if (Utils.isTablet(getActivity())) {
									index /= 3; // rows of three
								}
								final int targetPosition = index + mChapterList.getHeaderViewsCount();
								mChapterList.postDelayed(new Runnable() {
									@Override
									public void run() {
										// The delay lets the list lay out the new rows before the
										// jump; the target row is placed a third of the screen
										// height below the top.
										mChapterList.setSelectionFromTop(targetPosition,
												Utils.getScreenHeight(mChapterList.getContext()) / 3);
									}
								}, 300);
								break;
							}
						}
						// Set to -1 even when no book matched, so the jump is tried on one page
						// only.
						targetVolume = -1;

						// prevent page load being triggered if we reach the end
						// or start
						loadingBooks = true;
						// For 500 ms loadingBooks stays true, so the jump cannot trigger
						// scroll-driven page loads; then the guard is lifted and the list is
						// nudged by one pixel.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								loadingBooks = false;
								mChapterList.smoothScrollBy(1, 1);
							}
						}, 500);
					}

					// A requested book is opened once, after the first page loads successfully,
					// then cleared.
					if (!TextUtils.isEmpty(openViewerId)) {
						openItem(openViewerId);
						openViewerId = null;
					}
				}

			}

			@Override
			public void failure(ApiResponse response) {
				super.failure(response);
				hideProgress();
				loadingBooks = false;
			}
		});
	}

	private void bindProductResult(IndiesProductResult.Result result) {
		// The result is stored even when the fragment is detached, so onResume can bind it later
		// without fetching it again.
		productResult = result;
		if (getActivity() == null || !isAdded()) {
			return;
		}
		// For a product with nothing distributed, only the empty view is shown, and loadBookList
		// refuses to fetch for the same reason.
		if (!productResult.getProduct().hasDistributed()) {
			showNoDistributeView();
			return;
		}

		bindVolumeInfo(mTitleView, result.getMaxEpisodeVolume(), productResult.getProduct().isCompleted(),
				getResources().getColor(jp.linebd.lbdmanga.R.color.manga_yellow));
		showContent();
		isSubscribed = productResult.getProduct().isSubscription();

		setupShareButton(mHeader);
		bindHeaderView();
	}

	private void bindHeaderView() {
		if (productResult == null || productResult.getProduct() == null || headerView == null) {
			return;
		}
		final IndiesProduct product = productResult.getProduct();

		thumbnailView = (ImageView) headerView.findViewById(R.id.bookimg);
		blurView = (ImageView) headerView.findViewById(R.id.img_blur);

		if (!TextUtils.isEmpty(product.getThumbnail())) {
			int thumbnailWidth;
			if (Utils.isTablet(getActivity())) {
				// On tablets the width comes from the screen width; on phones from a fixed
				// dimension resource.
				thumbnailWidth = (int) (screenWidth * 0.3593);
			}
			else {
				thumbnailWidth = getResources().getDimensionPixelSize(jp.linebd.lbdmanga.R.dimen.book_detail_img_width);
			}

			ViewGroup.LayoutParams params = thumbnailView.getLayoutParams();
			params.width = thumbnailWidth;
			LineManga.getPicasso().load(product.getThumbnail())
					.into(thumbnailView, new ThumbnailCallback(thumbnailView));
		}
		// On tablets the width is then overwritten by coverHeight, so the thumbnail and title area
		// get the same width.
		if (Utils.isTablet(getActivity())) {
			thumbnailView.getLayoutParams().width = coverHeight;
			headerView.findViewById(R.id.title_area).getLayoutParams().width = coverHeight;
		}

		((TextView) headerView.findViewById(R.id.title)).setText(product.getName());

		CustomSpannableManager manager = new CustomSpannableManager();
		manager.appendText(Utils.formatNumber(product.getIineCount()));// LIKE
		manager.appendText(getString(jp.linebd.lbdmanga.R.string.space_for_spannable));
		manager.appendText(product.getAuthorName()); // AUTHOR
		manager.appendText(getString(jp.linebd.lbdmanga.R.string.space_for_spannable));
		manager.appendText(product.getGenreName()); // Genre
		TextView likeTextView = (TextView) headerView.findViewById(R.id.like);
		likeTextView.setMovementMethod(LinkMovementMethod.getInstance());
		likeTextView.setText(manager.text);

		bindButtons(product);

		seriesOrderText = (TextView) headerView.findViewById(R.id.series_order);
		seriesOrderText.setText(oldestFirst ? jp.linebd.lbdmanga.R.string.oldest_first_episode : jp.linebd.lbdmanga.R.string.newest_first_episode);
		seriesOrderText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (loadingBooks) {
					return;
				}
				// Flips the sort order. If every page is already loaded (firstPage 0, lastPage
				// above it, no next page), the adapter only re-sorts. Otherwise paging restarts at
				// page 1 in the new order and replaces the list.
				oldestFirst = oldestFirst ^ true;
				if (firstPage == 0 && lastPage > firstPage && !hasNextPage) {
					getSeriesAdapter().setAscending(oldestFirst);
				} else {
					// Saved scroll offset, restored after the replaced list is drawn.
					scrollPosition = mChapterList.getScrollY();
					firstPage = 0;
					lastPage = 0;
					hasNextPage = false;
					loadBookList(lastPage + 1, true);
				}
				seriesOrderText.setText(oldestFirst ? jp.linebd.lbdmanga.R.string.oldest_first_episode
						: jp.linebd.lbdmanga.R.string.newest_first_episode);
				// Saves the new order for this product, so the next onCreate and any refresh read
				// it back.
				SortOrderUtil.setSortOrder(getActivity(), productId, oldestFirst);
			}
		});

		// SUMMARY
		((TextView) headerView.findViewById(R.id.description)).setText(product.getExplanation());
	}

	private void bindButtons(final IndiesProduct product) {
		Button authorButton;
		Button commentButton = null;

		// Tablets use three buttons: bookmark, author and comment. Phones hide the other button
		// group and show only bookmark and author, so commentButton stays null.
		if (Utils.isTablet(getActivity())) {
			headerView.findViewById(R.id.btn_detail_ex_base).setVisibility(View.GONE);
			bookmarkButton = (Button) headerView.findViewById(R.id.btn_detail_first);
			authorButton = (Button) headerView.findViewById(R.id.btn_detail_second);
			commentButton = (Button) headerView.findViewById(R.id.btn_detail_third);
		} else {
			headerView.findViewById(R.id.btn_detail_base).setVisibility(View.GONE);
			bookmarkButton = (Button) headerView.findViewById(R.id.btn_detail_second);
			authorButton = (Button) headerView.findViewById(R.id.btn_detail_third);
		}

		bookmarkButton.setBackgroundColor(getResources().getColor(jp.linebd.lbdmanga.R.color.yellow_btn_bg));
		bookmarkButton.setTextColor(getResources().getColor(jp.linebd.lbdmanga.R.color.yellow_btn_txt));
		updateSubscribeButton(bookmarkButton);
		bookmarkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LineAnalyticsUtil.ParamBuilder paramBuilder = new LineAnalyticsUtil.ParamBuilder();
				paramBuilder.setScreen("description_indies")
						.setMenu("description_indies_button")
						.setClickTarget(isSubscribed ? "bookmark_off" : "bookmark_on");
				LineAnalyticsUtil.trackClick(paramBuilder.params);

				toggleBookmark();
			}
		});

		authorButton.setText(jp.linebd.lbdmanga.R.string.author_detail);
		authorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFragment(BookListFragment.newIndiesAuthorInstance(product.getAuthorId(), product.getAuthorName()));

				LineAnalyticsUtil.ParamBuilder paramBuilder = new LineAnalyticsUtil.ParamBuilder();
				paramBuilder.setScreen("description_indies")
						.setMenu("description_indies_button")
						.setClickTarget("author");
				LineAnalyticsUtil.trackClick(paramBuilder.params);
			}
		});

		if (commentButton != null) {
			commentButton.setText(jp.linebd.lbdmanga.R.string.comment_last_episode);
			commentButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (getActivity() == null) {
						return;
					}
					if (firstBook != null) {
						startActivity(CommentListActivity.createIndiesBookIntent(getActivity(), firstBook.getId(), firstBook.getVolume()));
					}
					else {
						// Asks for page 1 sorted oldest first with page size 1, which gives the
						// product's first book. It is cached in firstBook so later taps skip the
						// request, and fetchingFirstBook blocks repeated taps meanwhile.
						if (firstBook == null && !fetchingFirstBook) {
							fetchingFirstBook = true;
							showProgress();
							api.getProductBookList(productId, 1, 0, 1).enqueue(new DefaultErrorApiCallback() {
								@Override
								public void success(ApiResponse response) {
									IndiesProductBookListResult result = (IndiesProductBookListResult) response;
									super.success(result);
									hideProgress();
									fetchingFirstBook = false;
									if (result.getResult().hasBooks()) {
										firstBook = result.getResult().getBooks().get(0);
										if (getActivity() != null && isAdded()) {
											startActivity(CommentListActivity.createIndiesBookIntent(getActivity(), firstBook.getId(), firstBook.getVolume()));
										}
									}
								}

								@Override
								public void failure(ApiResponse response) {
									super.failure(response);
									hideProgress();
									fetchingFirstBook = false;
								}
							});
						}
					}
				}
			});
		}
	}

	/**
	 * Deletes or creates the subscription according to the current isSubscribed. The flag flips
	 * only on success, and isSubscriptionPending ignores taps until the request finishes.
	 */
	protected final void toggleBookmark() {
		if (isSubscriptionPending) {
			return;
		}
		isSubscriptionPending = true;
		showProgress();
		(isSubscribed ? subscriptionApi.deleteIndiesProduct(productId)
				: subscriptionApi.createOrUpdateIndiesProduct(productId))
				.enqueue(new DefaultErrorApiCallback<ApiResponse>() {
			@Override
			public void failure(ApiResponse response) {
				super.failure(response);
				hideProgress();
				isSubscriptionPending = false;
			}

			@Override
			public void success(ApiResponse response) {
				super.success(response);
				hideProgress();
				if (isAdded() && getActivity() != null) {
					isSubscribed = !isSubscribed;
					updateSubscribeButton(bookmarkButton);
					// The wishlist tip is shown only the first time a product is subscribed,
					// tracked in preferences.
					if (isSubscribed && !PrefUtils.getInstance(getActivity()).isFirstTimeWishListTip()) {
						PrefUtils.getInstance(getActivity()).setFirstTimeWishListTip();
						new AlertDialogHelper(getActivity())
								.createOkDialog(getString(jp.linebd.lbdmanga.R.string.subscribe_tip), null)
								.show(getChildFragmentManager(), "CommonDialog");
					}
					if (isSubscribed) {
						checkMissionUpdates();
					}
				}
				// Tabs are refreshed and the pending flag is cleared even if the fragment has been
				// detached.
				refreshTabs();
				isSubscriptionPending = false;
			}
		});
	}

	/**
	 * An empty id shows the default error instead of opening the viewer; otherwise the viewer
	 * opens and the view is logged with this product and book.
	 */
	private void openItem(String id) {
		if (TextUtils.isEmpty(id)) {
			Utils.showDefaultError(getActivity());
			return;
		}

		openIndiesViewer(id);
		LineAnalyticsUtil.ParamBuilder paramBuilder = new LineAnalyticsUtil.ParamBuilder();
		paramBuilder.setMenu("description_indies")
				.put("item_type", "indies")
				.setProductId(productId)
				.setBookId(id);
		LineAnalyticsUtil.trackScreenWithParams("viewer", paramBuilder.params);
	}

	/**
	 * When the thumbnail loads, a blurred copy is drawn into the header background and the
	 * thumbnail height is resized to the image's aspect ratio.
	 */
	class ThumbnailCallback extends PicassoLoadingViewHoldCallback {

		ThumbnailCallback(ImageView imageView) {
			super(imageView);
		}

		@Override
		public final void onSuccess() {
			super.onSuccess();
			if (isAdded() && getActivity() != null && thumbnailView != null) {
				Drawable target = thumbnailView.getDrawable();
				if(target instanceof BitmapDrawable) {
					Bitmap originalImage = ((BitmapDrawable) target).getBitmap();
					if (blurView != null) {
						Blurry.with(getActivity()).from(originalImage).into(blurView);
						// Multiplying before dividing keeps precision in integer math: a 200x300
						// bitmap at width 150 gives 300 * 150 / 200 = 225.
						thumbnailView.getLayoutParams().height =
								originalImage.getHeight() * thumbnailView.getLayoutParams().width / originalImage.getWidth();
					}
				}
			}
		}
	}
}
