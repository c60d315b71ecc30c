/*
 * Shows a paged list of books from one of several sources: an author, an indies author, a
 * magazine, a product series, periodic-related books or viewing history. The static factories
 * store that type in the arguments. onCreate picks an adapter for the type, onCreateView builds
 * the list with its headers, footers and header title, and loadData fetches the next page from the
 * matching API and hands the books to appendBooks. Fields such as listType, author, headerTitle
 * and descOrder are shared by the view setup and the asynchronous callbacks, and the callbacks
 * check isAdded before touching views. Product lists re-sort all rows by volume after each page
 * and, while their view exists, add a bulk purchase bar to the activity's content view. Author
 * lists can show a profile header with external links.
 */
package jp.quatenex.linemanga.android.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

import jp.linebd.lbdmanga.R;
import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.BulkPurchaseActivity;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.LineMangaBaseTabActivity;
import jp.quatenex.linemanga.android.LineMangaMainActivity;
import jp.quatenex.linemanga.android.adapter.ListTypeItemAdapter;
import jp.quatenex.linemanga.android.adapter.SearchProductLoadAdapter;
import jp.quatenex.linemanga.android.api.BookApi;
import jp.quatenex.linemanga.android.api.BookDTOListResponse;
import jp.quatenex.linemanga.android.api.IndiesApi;
import jp.quatenex.linemanga.android.api.ProductApi;
import jp.quatenex.linemanga.android.api.SearchApi;
import jp.quatenex.linemanga.android.api.SearchAuthorProductListResponse;
import jp.quatenex.linemanga.android.api.SearchListResponse;
import jp.quatenex.linemanga.android.api.SeriesBookDTORListResponse;
import jp.quatenex.linemanga.android.data.Author;
import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.dialog.AlertDialogFragment;
import jp.quatenex.linemanga.android.eventbus.StoreBookPurchaseSuccessEvent;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.utils.Consts.BookListType;
import jp.quatenex.linemanga.android.utils.DebugLog;
import jp.quatenex.linemanga.android.utils.LineAnalyticsUtil;
import jp.quatenex.linemanga.android.utils.PicassoLoadingViewHoldCallback;
import jp.quatenex.linemanga.android.utils.PurchaseAnimationUtils;
import jp.quatenex.linemanga.android.utils.Utils;

public class BookListFragment extends BaseAutoLoadAndPagingListFragment implements View.OnClickListener, AlertDialogFragment.AlertDialogInterface {

    /**
     * Same as newProductInstanceWithBuyFlag with supportBulkPurchase false, which also means the
     * list starts with descOrder false.
     */
    public static BookListFragment newProductInstance(final Product product) {
        return newProductInstanceWithBuyFlag(product, false);
    }

    /**
     * Copies the id, name, periodic flag and enableBuy from the product. A periodic product with a
     * non-empty id is sent to its detail fragment in onActivityCreated instead of listing books.
     */
    public static BookListFragment newProductInstanceWithBuyFlag(final Product product, boolean supportBulkPurchase) {
        return buildFragment(BookListType.PRODUCT, product.id, product.name, product.is_periodic, supportBulkPurchase, product.enableBuy);
    }

    /**
     * Used when only an id is known. The title is null and isPeriodic is false, so
     * onActivityCreated does not redirect; a periodic product can still be detected later from the
     * response in loadData. showBulkPurchase becomes the enableBuy flag that
     * updateBulkPurchaseButton checks, and the desc-order argument is false.
     */
    public static BookListFragment newProductIdInstance(final String id, boolean showBulkPurchase) {
        return buildFragment(BookListType.PRODUCT, id, null, false, false, showBulkPurchase);
    }

    public static BookListFragment newAuthorInstance(final String id, final String title) {
        return createInstance(BookListType.AUTHOR, id, title);
    }

    public static BookListFragment newMagazineInstance(final String id, final String title) {
        return createInstance(BookListType.MAGAZINE, id, title);
    }

    /**
     * This type takes its header title from the books_on_sale string in onCreateView, so no title
     * argument is passed.
     */
    public static BookListFragment newPeriodicRelatedInstance(final String id) {
        return createInstance(BookListType.PERIODIC_RELATED_BOOK, id, null);
    }

    /**
     * forAuthor, forMagazine and forProduct only delegate; note that forProduct builds a
     * PERIODIC_RELATED_BOOK list, not a PRODUCT list.
     */
    public static BookListFragment forAuthor(String id, String title) { return newAuthorInstance(id, title); }

    public static BookListFragment forMagazine(String id, String title) { return newMagazineInstance(id, title); }

    public static BookListFragment forProduct(String id) { return newPeriodicRelatedInstance(id); }

    /**
     * Takes the name first and the id second, the reverse order of newIndiesAuthorInstance, and
     * swaps them when delegating.
     */
    public static BookListFragment newInstanceForAuthor(String authorName, String authorId) { return newIndiesAuthorInstance(authorId, authorName); }

    public static BookListFragment newIndiesAuthorInstance(String authorId, String authorName) {
        return createInstance(BookListType.INDIES_AUTHOR, authorId, authorName);
    }

    /**
     * Lists built here are never periodic, start with descOrder false and always have enableBuy
     * true.
     */
    private static BookListFragment createInstance(final BookListType type, final String id, final String title) {
        return buildFragment(type, id, title, false, false, true);
    }

    /**
     * Stores every option in the arguments bundle so it survives fragment re-creation; the private
     * getters below read the values back. The supportBulkPurcahse value is written under
     * key_is_desc_order, which onCreate reads into descOrder, so it sets the initial sort
     * direction of the list.
     */
    private static BookListFragment buildFragment(final BookListType type, final String id, final String title, final boolean isPeriodic,
                                                  final boolean supportBulkPurcahse, final boolean enableBuy) {
        BookListFragment fragment = new BookListFragment();
        Bundle args = new Bundle();
        args.putString("key_id", id);
        args.putString("key_title", title);
        args.putSerializable("key_type", type);
        args.putBoolean("key_periodic", isPeriodic);
        args.putBoolean("key_is_desc_order", supportBulkPurcahse);
        args.putBoolean("KEY_ENABLE_BUY", enableBuy);
        fragment.setArguments(args);
        return fragment;
    }

    private String getBookId() {
        return getArguments().getString("key_id");
    }

    private String getBookTitle() {
        return getArguments().getString("key_title");
    }

    final BookListType getListType() {
        return (BookListType) getArguments().getSerializable("key_type");
    }

    /**
     * Falls back to true when the key is absent, although buildFragment always writes it.
     */
    private boolean isBuyEnabled() {
        return getArguments().getBoolean("KEY_ENABLE_BUY", true);
    }

    /**
     * Author, magazine and indies author lists use SearchProductLoadAdapter. All other types use
     * ListTypeItemAdapter with a layout type that matches the list, and DEFAULT for any unmatched
     * type. An adapter is only created while itemAdapter is null, so an existing adapter and its
     * rows are kept.
     */
    @Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        DebugLog.trace();
        listType = getListType();
        if (itemAdapter == null) {
            if (listType == BookListType.AUTHOR || listType == BookListType.MAGAZINE || listType == BookListType.INDIES_AUTHOR) {
                itemAdapter = new SearchProductLoadAdapter(getActivity());
            } else {
                // This local variable shadows the listType field, so the field is read as
                // this.listType inside this branch.
                ListTypeItemAdapter.ListType listType = ListTypeItemAdapter.ListType.DEFAULT;
                if (this.listType == BookListType.PRODUCT) {
                    listType = ListTypeItemAdapter.ListType.BOOK_SERIES;
                } else if (this.listType == BookListType.PERIODIC_RELATED_BOOK) {
                    listType = ListTypeItemAdapter.ListType.PERIODIC_RELATED_BOOK;
                }
                itemAdapter = new ListTypeItemAdapter(getActivity(), listType);
            }
        }
        // descOrder starts from the value that buildFragment wrote as supportBulkPurcahse.
        descOrder = getArguments().getBoolean("key_is_desc_order");
    }

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		DebugLog.trace();
		rootView = inflater.inflate(R.layout.book_list_base, container, false);
		bookListView = (ListView) rootView.findViewById(jp.quatenex.linemanga.android.R.id.booklist);
		bookListView.setOnScrollListener(new AutoPagingListScrollListener());
		// The paging footer is added as a non-selectable footer. Its progress bar is kept in
		// footerProgressView and hidden at first.
		View footer = inflater.inflate(R.layout.paging_footer, bookListView, false);
		View progress = footer.findViewById(jp.quatenex.linemanga.android.R.id.footer_progress_bar_base);
		bookListView.addFooterView(footer, null, false);
		footerProgressView = progress;
		hideFooterProgress();

		// The title depends on the type. Author and magazine lists use the title argument,
		// periodic-related lists use a fixed string, and history lists use the title argument or a
		// fallback string when it is empty. PRODUCT and INDIES_AUTHOR lists start with no title,
		// and loadData fills one in from the first response through refreshHeaderTitle.
		String title = null;
		if (listType == BookListType.AUTHOR || listType == BookListType.MAGAZINE) {
			title = getBookTitle();
		} else if (listType == BookListType.PERIODIC_RELATED_BOOK) {
			title = getString(R.string.books_on_sale);
		} else if (listType == BookListType.HISTORY) {
			title = TextUtils.isEmpty(getBookTitle()) ? getString(R.string.recently_viewed) : getBookTitle();
		}
		headerTitleView = (TextView)rootView.findViewById(jp.quatenex.linemanga.android.R.id.header_custom_center_text_title);
		headerTitleView.setText(title);
		headerTitleView.setVisibility(View.VISIBLE);

        bookListView.setOnItemClickListener(new ListTypeItemAdapterItemClickListener());
        loadingView = rootView.findViewById(jp.quatenex.linemanga.android.R.id.progress);

        // The bulk purchase bar is added to the activity's content view rather than to rootView,
        // so it is laid out over the whole screen; onDestroyView removes it again. It stays GONE
        // until updateBulkPurchaseButton shows it, and product lists get a different footer spacer
        // layout from the other types.
        if (listType == BookListType.PRODUCT) {
            ViewGroup decor = (ViewGroup)getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
            bulkPurchaseLayout = (LinearLayout)inflater.inflate(R.layout.bulk_purchase_button_layout, null, false);
            TextView bulkPurchaseButton = (TextView) bulkPurchaseLayout.findViewById(jp.quatenex.linemanga.android.R.id.bulk_purchase_button);
            bulkPurchaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DebugLog.trace();
                    // Opens bulk purchase for the id taken from the arguments, not from loaded
                    // data.
                    startActivity(BulkPurchaseActivity.createIntent(getActivity(), getBookId()));
                }
            });
            bulkPurchaseLayout.setVisibility(View.GONE);
            decor.addView(bulkPurchaseLayout);
            bookListView.addFooterView(inflater.inflate(R.layout.footer_extra_space_for_bulk_purchase, bookListView, false), null, false);
        } else {
            bookListView.addFooterView(inflater.inflate(R.layout.footer_extra_space, bookListView, false), null, false);
        }
        // Every header and footer view is added before setAdapter, which ListView needs for
        // addHeaderView on older Android versions.
        bookListView.addHeaderView(inflater.inflate(R.layout.header_extra_space, bookListView, false), null, false);
        // Author and indies author lists get an empty, hidden container as a second header.
        // showAuthorHeader fills it and makes it visible once an author is known.
        if (listType == BookListType.INDIES_AUTHOR || listType == BookListType.AUTHOR) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            authorHeaderContainer = (ViewGroup) layoutInflater.inflate(R.layout.booklist_header_footer_base, null);
            authorHeaderContainer.setVisibility(View.GONE);
            bookListView.addHeaderView(authorHeaderContainer, null, false);
        }

        bookListView.setAdapter(itemAdapter);

		// Only product lists show the sort toggle. Each tap sorts with the opposite of descOrder.
		// The left text receives the same label but stays INVISIBLE.
		if (listType == BookListType.PRODUCT) {
			sortRightText = (TextView)rootView.findViewById(jp.quatenex.linemanga.android.R.id.header_custom_right_text);
			sortRightText.setVisibility(View.VISIBLE);
            sortLeftText = (TextView)rootView.findViewById(jp.quatenex.linemanga.android.R.id.header_custom_left_text);
            sortLeftText.setVisibility(View.INVISIBLE);
            sortRightText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sortBooksByOrder(!descOrder);
                }
            });
			updateSortLabels();
		}

        // author, headerTitle and descOrder are instance fields, so when the view is created again
        // they can still hold values from earlier loads, and the new views are filled from them
        // here.
        refreshHeaderTitle();

        showAuthorHeader(author);
        if (listType != null && listType == BookListType.PRODUCT) {
            updateBulkPurchaseButton();
            sortBooksByOrder(descOrder);
        }

        // These two views are what onEvent passes to PurchaseAnimationUtils.
        animItemImage = (ImageView) rootView.findViewById(jp.quatenex.linemanga.android.R.id.item_image_for_animation);
        animBookImageLayout = (RelativeLayout) rootView.findViewById(jp.quatenex.linemanga.android.R.id.bookimg_layout_for_anim);
        return rootView;
	}

    @Override
    public void onResume() {
        super.onResume();

        // Registration is guarded because EventBus rejects registering the same subscriber twice.
        // onPause unregisters, so purchase events only arrive while the fragment is resumed.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }

        // Only author and product lists report a screen view, each with an empty parameter map.
        if (getListType() == BookListType.AUTHOR) {
            LineAnalyticsUtil.trackScreenWithParams("author_list", new HashMap<String, String>());
        } else if (getListType() == BookListType.PRODUCT) {
            LineAnalyticsUtil.trackScreenWithParams("series_list", new HashMap<String, String>());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        DebugLog.trace();
        super.onDestroyView();
        // Undoes the PRODUCT setup from onCreateView. It removes the bulk bar from the content
        // view and shows the main footer again, since updateBulkPurchaseButton may have set it
        // INVISIBLE.
        if (listType == BookListType.PRODUCT) {
            ViewGroup decor = (ViewGroup)getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
            decor.removeView(bulkPurchaseLayout);
            View footer = decor.findViewById(jp.quatenex.linemanga.android.R.id.main_footer_base);
            if (footer != null) {
                footer.setVisibility(View.VISIBLE);
            }
        }
    }

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		DebugLog.trace();
		// A periodic product with an id never lists its books; the fragment is replaced by the
		// periodic detail screen at once. loaded is set before super.onActivityCreated runs.
		if (listType == BookListType.PRODUCT && getArguments().getBoolean("key_periodic") && !TextUtils.isEmpty(getBookId())) {
			loaded = true;
			Product product = new Product();
			product.id = getBookId();
			replaceFragment(PeriodicProductDetailFragment.newInstanceForProduct(product));
		}
		super.onActivityCreated(savedInstanceState);
	}

    /**
     * Fetches one page for the current type and returns at once while isLoading is set or when
     * listType is null. Each response sets pageNumber from the page the server returned and
     * autoLoading from its has-next flag. View and adapter work only happens while isAdded() is
     * true, but hideLoading is called on both success and failure either way.
     */
    @Override
    protected final void loadData() {
        if (isLoading || listType == null) {
            return;
        }

        // The next page is one past the last loaded one; for example, after page 2 has been
        // applied the request asks for page 3.
        int requestPage = pageNumber + 1;
        switch (listType) {
            case INDIES_AUTHOR:
                showLoading();
                IndiesApi indiesApi = LineManga.createApi(IndiesApi.class);
                // Indies author pages come from IndiesApi but share their response type and
                // callback body with the AUTHOR case below.
                indiesApi.getSearchAuthorProductList(getBookId(), requestPage).enqueue(new DefaultErrorApiCallback() {
                    public void success(ApiResponse response) {
                        SearchAuthorProductListResponse success = (SearchAuthorProductListResponse) response;
                        super.success(success);
                        if (isAdded()) {
                            SearchAuthorProductListResponse.Result result = success.getResult();
                            pageNumber = result.getPage();
                            autoLoading = result.isHasNext();
                            ArrayList<BookDTO> products = result.getProducts();
                            // For indies authors the profile header appears with the first
                            // non-null product list whose result carries an author. The author ==
                            // null check keeps it from being rebuilt on later pages.
                            if (products != null && listType != null && listType == BookListType.INDIES_AUTHOR && result.hasAuthor() && author == null) {
                                author = result.getAuthor();
                                showAuthorHeader(author);
                            }
                            // An empty page appends nothing, but pageNumber and autoLoading have
                            // already been updated above.
                            if (CollectionUtils.isNotEmpty(products)) {
                                // The first product's author name becomes the header title only
                                // while no title is known. refreshHeaderTitle also leaves a title
                                // view that already has text unchanged.
                                if (TextUtils.isEmpty(headerTitle)) {
                                    BookDTO product = products.get(0);
                                    if (product != null && !TextUtils.isEmpty(product.authorName)) {
                                        headerTitle = product.authorName;
                                        refreshHeaderTitle();
                                    }
                                }

                                if (listType != null && listType == BookListType.AUTHOR && result.hasAuthor() && author == null) {
                                    for (BookDTO product : products) {
                                        if (product != null && product.getType() == ItemType.PRODUCT && product.isPrivateBrand) {
                                            author = result.getAuthor();
                                            showAuthorHeader(author);
                                            break;
                                        }
                                    }
                                }
                                appendBooks(products);
                            }
                        }
                        // Called outside the isAdded check so the loading state is cleared even
                        // when the response arrives after the fragment was detached.
                        hideLoading();
                    }

                    @Override
                    public void failure(ApiResponse response) {
                        super.failure(response);
                        hideLoading();
                    }
                });
                break;
            // Author pages come from SearchApi. The callback body is the same as for
            // INDIES_AUTHOR, but for this type the private-brand check further down decides
            // whether the profile header appears.
            case AUTHOR:
                showLoading();
                SearchApi searchApi = LineManga.createApi(SearchApi.class);
                searchApi.getAuthorProductList(getBookId(), requestPage).enqueue(new DefaultErrorApiCallback() {
                    public void success(ApiResponse response) {
                        SearchAuthorProductListResponse success = (SearchAuthorProductListResponse) response;
                        super.success(success);
                        if (isAdded()) {
                            SearchAuthorProductListResponse.Result result = success.getResult();
                            pageNumber = result.getPage();
                            autoLoading = result.isHasNext();
                            ArrayList<BookDTO> products = result.getProducts();
                            if (products != null && listType != null && listType == BookListType.INDIES_AUTHOR && result.hasAuthor() && author == null) {
                                author = result.getAuthor();
                                showAuthorHeader(author);
                            }
                            if (CollectionUtils.isNotEmpty(products)) {
                                if (TextUtils.isEmpty(headerTitle)) {
                                    BookDTO product = products.get(0);
                                    if (product != null && !TextUtils.isEmpty(product.authorName)) {
                                        headerTitle = product.authorName;
                                        refreshHeaderTitle();
                                    }
                                }

                                // Shows the profile header only when at least one item on the page
                                // is a PRODUCT marked isPrivateBrand. The loop stops at the first
                                // match, and author being non-null afterwards stops later pages
                                // from doing this again.
                                if (listType != null && listType == BookListType.AUTHOR && result.hasAuthor() && author == null) {
                                    for (BookDTO product : products) {
                                        if (product != null && product.getType() == ItemType.PRODUCT && product.isPrivateBrand) {
                                            author = result.getAuthor();
                                            showAuthorHeader(author);
                                            break;
                                        }
                                    }
                                }
                                appendBooks(products);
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
                break;
            // Reuses the searchApi variable declared in the AUTHOR case, which is in scope for the
            // rest of the switch block.
            case MAGAZINE:
                showLoading();
                searchApi = LineManga.createApi(SearchApi.class);
                searchApi.getMagazineProductList(getBookId(), requestPage).enqueue(new DefaultErrorApiCallback() {
                    public void success(ApiResponse response) {
                        SearchListResponse success = (SearchListResponse) response;
                        super.success(success);
                        if (isAdded()) {
                            SearchListResponse.Result result = success.getResult();
                            pageNumber = result.getPage();
                            autoLoading = result.isHasNext();
                            // Books are appended only when the result reports data. The header
                            // title comes from the first product's magazine name if none is set
                            // yet.
                            if(result.hasData()) {
                                ArrayList<BookDTO> products = result.getProducts();
                                if (TextUtils.isEmpty(headerTitle) && CollectionUtils.isNotEmpty(products)) {
                                    BookDTO product = products.get(0);
                                    if (product != null && !TextUtils.isEmpty(product.magazineName)) {
                                        headerTitle = product.magazineName;
                                        refreshHeaderTitle();
                                    }
                                }
                                appendBooks(products);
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
                break;
            // History needs no id. A result without data shows an error toast instead of the
            // empty-list dialog that PRODUCT uses.
            case HISTORY:
                showLoading();
                BookApi bookApi = LineManga.createApi(BookApi.class);
                bookApi.getBookVisitHistory(requestPage).enqueue(new DefaultErrorApiCallback() {
                    @Override
                    public void success(ApiResponse response) {
                        BookDTOListResponse success = (BookDTOListResponse) response;
                        super.success(success);
                        if (isAdded()) {
                            BookDTOListResponse.Result result = success.getResult();
                            pageNumber = result.getPage();
                            autoLoading = result.isHasNext();
                            if (result.hasData()) {
                                appendBooks(result.getBooks());
                            } else {
                                LineManga.getToastUtility().showToast(R.string.error_data_acquisition_failed);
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
                break;
            // Product pages return the series' books and may also return the product itself.
            case PRODUCT:
                showLoading();
                bookApi = LineManga.createApi(BookApi.class);
                bookApi.getProductListWithWholeSeries(getBookId(), requestPage).enqueue(new DefaultErrorApiCallback() {
                    @Override
                    public void success(ApiResponse response) {
                        SeriesBookDTORListResponse success = (SeriesBookDTORListResponse) response;
                        super.success(success);
                        if (isAdded()) {
                            SeriesBookDTORListResponse.Result result = success.getResult();
                            pageNumber = result.getPage();
                            autoLoading = result.isHasNext();
                            if (result.hasProduct()) {
                                Product product = result.getProduct();
                                // A periodic product is shown on the FREE tab as its detail
                                // fragment instead of a book list. Loading is hidden, resetPaging
                                // is called, and the method returns before any books are appended.
                                if (product.is_periodic) {
                                    hideLoading();

                                    resetPaging();
                                    setTabFragment(LineMangaBaseTabActivity.TabType.FREE, PeriodicProductDetailFragment.newInstanceForProduct(product));
                                    return;
                                } else {
                                    // Otherwise the series or product name becomes the header
                                    // title when none is known yet.
                                    if (TextUtils.isEmpty(headerTitle)) {
                                        headerTitle = product.getSeriesOrProductName();
                                        refreshHeaderTitle();
                                    }
                                }
                            }
                            // After appending, the bulk bar is checked again because it needs at
                            // least two rows. The whole adapter is then re-sorted, so a new page's
                            // books are merged into the current order instead of staying at the
                            // end.
                            if (result.hasData()) {
                                ArrayList<BookDTO> books = result.getBooks();
                                appendBooks(books);
                                updateBulkPurchaseButton();
                                sortBooksByOrder(descOrder);
                            } else {
                                AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
                                builder.setMessage(R.string.the_specified_book_is_not_available);
                                builder.setPositiveButton(R.string.lm_close);
                                AlertDialogFragment dialog = builder.build();
                                dialog.show(getChildFragmentManager(), "dialog_tag_empty_list");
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
                break;
            // Periodic-related pages append nothing, with no message, when the result has no data.
            case PERIODIC_RELATED_BOOK:
                showLoading();
                ProductApi productApi = LineManga.createApi(ProductApi.class);
                productApi.getPeriodicRelatedBooks(getBookId(), requestPage).enqueue(new DefaultErrorApiCallback() {
                    @Override
                    public void success(ApiResponse response) {
                        BookDTOListResponse success = (BookDTOListResponse) response;
                        super.success(success);
                        if (isAdded()) {
                            BookDTOListResponse.Result result = success.getResult();
                            pageNumber = result.getPage();
                            autoLoading = result.isHasNext();
                            if (result.hasData()) {
                                appendBooks(result.getBooks());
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
                break;
            default:
                break;
        }
    }

	/**
	 * Pressing a button on the empty-list dialog resets paging and, when the host is
	 * LineMangaMainActivity, opens the store. Dialogs with other tags are ignored.
	 * dismissAllowingStateLoss lets the dismissal go through even after the activity's state has
	 * been saved.
	 */
	@Override
	public final void onDialogButtonClick(AlertDialogFragment dialog, int buttonId) {
		if ("dialog_tag_empty_list".equals(dialog.getTag())) {
			dialog.dismissAllowingStateLoss();
			resetPaging();
			if (getActivity() instanceof LineMangaMainActivity) {
				((LineMangaMainActivity)getActivity()).openStoreByGender();
			}
		}
	}

	/**
	 * Cancelling the empty-list dialog has the same effect as pressing its button.
	 */
	@Override
	public final void onDialogCancelled(AlertDialogFragment dialog) {
		if ("dialog_tag_empty_list".equals(dialog.getTag())) {
			dialog.dismissAllowingStateLoss();
			resetPaging();
			if (getActivity() instanceof LineMangaMainActivity) {
				((LineMangaMainActivity)getActivity()).openStoreByGender();
			}
		}
	}

	/**
	 * Null or empty lists are ignored. Otherwise the books are added after the existing rows and
	 * the list is told to redraw.
	 */
	private void appendBooks(final ArrayList<BookDTO> books) {
		if(CollectionUtils.isEmpty(books)) {
			return;
		}

		if (itemAdapter != null) {
            itemAdapter.addAll(books);
            itemAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Writes headerTitle into the title view only while the view is still empty, so a title set in
	 * onCreateView from the arguments or a string resource wins over one found in a response.
	 * Nothing happens before onCreateView or while headerTitle is empty.
	 */
	final void refreshHeaderTitle() {
        if (headerTitleView == null || TextUtils.isEmpty(headerTitle)) {
            return;
        }
        if (headerTitleView.getText() == null || TextUtils.isEmpty(headerTitleView.getText().toString())) {
            headerTitleView.setText(headerTitle);
        }
    }

    /**
     * Shows the bulk purchase bar only for PRODUCT lists with at least two rows, so a two-volume
     * series qualifies but a single book does not. With fewer rows the method returns without
     * changing the bar's visibility. When buying is disabled the bar is hidden. Showing the bar
     * also makes the activity's main footer INVISIBLE, which onDestroyView reverts.
     */
    final void updateBulkPurchaseButton() {
        if (listType == null || listType != BookListType.PRODUCT || bulkPurchaseLayout == null || getActivity() == null) {
            return;
        }

        if (itemAdapter == null || itemAdapter.getCount() < 2) {
            return;
        }

        if (!isBuyEnabled()) {
            bulkPurchaseLayout.setVisibility(View.GONE);
            return;
        }
        bulkPurchaseLayout.setVisibility(View.VISIBLE);

        ViewGroup decor = (ViewGroup)getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
        if (decor == null) {
            return;
        }
        View footer = decor.findViewById(jp.quatenex.linemanga.android.R.id.main_footer_base);
        if (footer != null) {
            footer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds the author profile header at most once per list view. It needs an author with both a
     * name and an id, a host activity and the container created for author lists in onCreateView.
     * The tag lookup blocks a second header on later pages. After the view is recreated the new
     * list has no tagged view, so the header is built again from the kept author.
     */
    private void showAuthorHeader(Author author) {
        if (author == null || TextUtils.isEmpty(author.getName()) || TextUtils.isEmpty(author.getId())) {
            return;
        }
        if (getActivity() == null || authorHeaderContainer == null) {
            return;
        }
        if (bookListView.findViewWithTag("tagHeaderAuthorInfo") != null) {
            return;
        }

        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        ViewGroup authorHeader = (ViewGroup) layoutInflater.inflate(R.layout.book_list_header_author_info, null);
        ImageView authorImageView = (ImageView) authorHeader.findViewById(jp.quatenex.linemanga.android.R.id.author_image);
        // Without a profile image a placeholder drawable is shown; otherwise Picasso loads the
        // image and is given a callback holding the progress view.
        if (TextUtils.isEmpty(author.getProfileImage())) {
            authorImageView.setImageResource(R.drawable.mymenu_profile_none);
        } else {
            View progress = authorHeader.findViewById(jp.quatenex.linemanga.android.R.id.image_progress);
            LineManga.getPicasso().load(author.getProfileImage()).into(authorImageView, new PicassoLoadingViewHoldCallback(progress));
        }

        View authorProfile = authorHeader.findViewById(jp.quatenex.linemanga.android.R.id.author_profile_base);
        TextView authorProfileView = (TextView) authorHeader.findViewById(jp.quatenex.linemanga.android.R.id.author_profile);
        authorProfileView.setText(author.getProfileText());
        authorProfile.setVisibility(View.VISIBLE);

        // Each account button is enabled, with this fragment as its click listener, only when the
        // author has that link; onClick maps the button id back to the link.
        Button homepageButton = (Button) authorHeader.findViewById(jp.quatenex.linemanga.android.R.id.account_home);
        setAccountLinkEnabled(homepageButton, author.getHomepage());

        Button lineatButton = (Button) authorHeader.findViewById(jp.quatenex.linemanga.android.R.id.account_lineat);
        setAccountLinkEnabled(lineatButton, author.getLineat());

        Button twitterButton = (Button) authorHeader.findViewById(jp.quatenex.linemanga.android.R.id.account_twitter);
        setAccountLinkEnabled(twitterButton, author.getTwitter());

        Button facebookButton = (Button) authorHeader.findViewById(jp.quatenex.linemanga.android.R.id.account_facebook);
        setAccountLinkEnabled(facebookButton, author.getFacebook());

        // This tag is what the duplicate check above looks for.
        authorHeader.setTag("tagHeaderAuthorInfo");
        // The container holds only this header, so any earlier content is removed first.
        authorHeaderContainer.removeAllViews();
        authorHeaderContainer.addView(authorHeader);
        authorHeaderContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the direction so that the toggle and later page loads reuse it, updates the labels,
     * then sorts the whole adapter with ItemBookVolumeComparator. By default ArrayAdapter.sort
     * also notifies the list of the change.
     */
    private void sortBooksByOrder(boolean isDesc) {
        if (itemAdapter == null) {
            return;
        }

        descOrder = isDesc;
        updateSortLabels();
        itemAdapter.sort(new ListTypeItemAdapter.ItemBookVolumeComparator(descOrder));
    }

    /**
     * Returns until the product header views exist. sortLeftText is assigned together with
     * sortRightText, so it is non-null here. Both get the oldest_first_book string while descOrder
     * is true and the newest_first_book string otherwise.
     */
    private void updateSortLabels() {
        if (sortRightText == null) {
            return;
        }
        if (descOrder) {
            sortRightText.setText(R.string.oldest_first_book);
			sortLeftText.setText(R.string.oldest_first_book);
        } else {
            sortRightText.setText(R.string.newest_first_book);
			sortLeftText.setText(R.string.newest_first_book);
        }
    }

    @Override
    protected final void loadNextPage() {
        // Paging always goes through loadData, which works out the page number from pageNumber
        // itself.
        loadData();
    }

    /**
     * A button without a link is disabled and gets no listener, so onClick is only reached from
     * buttons that had a link when the header was built.
     */
    private void setAccountLinkEnabled(final View target, String link) {
        if (!TextUtils.isEmpty(link)) {
            target.setEnabled(true);
            target.setOnClickListener(this);
        } else {
            target.setEnabled(false);
        }
    }

	/**
	 * Returns null for any view id other than the four account buttons.
	 */
	private String getHrefForViewId(int viewId) {
		String href = null;
		switch (viewId) {
			case jp.quatenex.linemanga.android.R.id.account_home:
				href = author.getHomepage();
				break;
			case jp.quatenex.linemanga.android.R.id.account_lineat:
				href = author.getLineat();
				break;
			case jp.quatenex.linemanga.android.R.id.account_twitter:
				href = author.getTwitter();
				break;
			case jp.quatenex.linemanga.android.R.id.account_facebook:
				href = author.getFacebook();
				break;
		}
		return href;
	}

    @Override
    public void onClick(final View view) {
		// author is checked because the link is read again from it rather than from the clicked
		// button.
		if(author == null) {
			return;
		}
		final String href = getHrefForViewId(view.getId());
		if(TextUtils.isEmpty(href)) {
            return;
		}

		// The lineat link opens directly in the external browser. Other links open through
		// Utils.openExternalUrlConfirm only when the whole string matches the pattern from
		// AppConfig, because String.matches requires a full match; links that do not match do
		// nothing.
		final int viewId = view.getId();
        if(viewId == jp.quatenex.linemanga.android.R.id.account_lineat) {
            Utils.openExternalBrowser(this.getActivity(), href);
        }else{
			boolean allowedUrl = (!TextUtils.isEmpty(href) && href.matches(AppConfig.getMangaUrlPattern()) ? true : false);
		    if(allowedUrl) {
			    Utils.openExternalUrlConfirm(this.getActivity(), href, true);
            }
        }

    }

    @Override
    protected final BaseAdapter getAdapter() {
        // Gives the superclass the same adapter the list shows.
        return itemAdapter;
    }


    @Override
    public void onEvent(StoreBookPurchaseSuccessEvent event) {
        super.onEvent(event);
        if (bulkPurchaseLayout != null && bulkPurchaseLayout.getVisibility() == View.VISIBLE) {
            LineManga.getToastUtility().showToast(R.string.added_to_bookshelf);
        } else {
            if(PurchaseAnimationUtils.showPurchaseThumbnail(getActivity(), selectedItem, animItemImage, animBookImageLayout, itemAdapter)) {
                PurchaseAnimationUtils.playPurchaseAnimation(getActivity(), animBookImageLayout);
            }
        }

    }

    private ListView bookListView;
	private TextView headerTitleView;
	/**
	 * Copied from the arguments in onCreate; loadData does nothing while it is null.
	 */
	BookListType listType;
	private ArrayAdapter<BookDTO> itemAdapter;
	/**
	 * Set once, from the first response that supplies a matching author. It outlives the view so
	 * that onCreateView can rebuild the header.
	 */
	Author author;
	/**
	 * Title found in responses; refreshHeaderTitle only applies it while the title view is still
	 * empty.
	 */
	String headerTitle;
	private TextView sortRightText;
	private TextView sortLeftText;
	/**
	 * Sort direction passed to ItemBookVolumeComparator. It starts from the key_is_desc_order
	 * argument and flips on each tap of the sort toggle.
	 */
	boolean descOrder;
	/**
	 * Lives in the activity's content view, not in rootView, and is only created for PRODUCT
	 * lists; it is null for the other types.
	 */
	private LinearLayout bulkPurchaseLayout;
	/**
	 * Only created for AUTHOR and INDIES_AUTHOR lists; showAuthorHeader returns while it is null.
	 */
	private ViewGroup authorHeaderContainer;
	//フラグメントのルートview
    private View rootView;

    private ImageView animItemImage;//アニメーション用の画像
    private RelativeLayout animBookImageLayout;//アニメーション用の画像のレイアウト
}
