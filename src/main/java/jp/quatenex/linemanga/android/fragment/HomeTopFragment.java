/*
 * Builds the gender-specific home screen: it fetches a HomeResponse, turns its server-ordered
 * sections into PeriodicTopHomeRecycleAdapter rows, and sends taps on those rows to detail, list,
 * ranking or tab fragments while tracking clicks. The response field is the shared state. The
 * first onCreateView fetches it with getHome; a later onCreateView reuses it, rebuilds at once,
 * then refreshes the visit history and the item recommend lists in that order before rebuilding
 * again. updateList rebuilds through buildItems, keeps one adapter, and on ad rebuilds asks the
 * enclosing HomeFragment to load the top and then the bottom small ads. Scroll end events drive
 * logVisibleItems, which sends impressions for fully visible rows and skips events already held in
 * sentEvents.
 */
package jp.quatenex.linemanga.android.fragment;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.LineMangaBaseTabActivity;
import jp.quatenex.linemanga.android.LineMangaMainActivity;
import jp.quatenex.linemanga.android.R;
import jp.quatenex.linemanga.android.adapter.ListTypeItemAdapter;
import jp.quatenex.linemanga.android.adapter.PeriodicTopHomeRecycleAdapter;
import jp.quatenex.linemanga.android.adapter.PeriodicTopHomeRecycleAdapterItem;
import jp.quatenex.linemanga.android.api.BannerSection;
import jp.quatenex.linemanga.android.api.BookApi;
import jp.quatenex.linemanga.android.api.BookDTOListResponse;
import jp.quatenex.linemanga.android.api.BookDtoSection;
import jp.quatenex.linemanga.android.api.GenreApi;
import jp.quatenex.linemanga.android.api.HomeApi;
import jp.quatenex.linemanga.android.api.HomeResponse;
import jp.quatenex.linemanga.android.api.ItemRecommendResponse;
import jp.quatenex.linemanga.android.api.ProductSection;
import jp.quatenex.linemanga.android.api.RecommendListSection;
import jp.quatenex.linemanga.android.api.Section;
import jp.quatenex.linemanga.android.api.TagSection;
import jp.quatenex.linemanga.android.data.BannerData;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.data.ItemRecommendList;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.network.ApiCallback;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.ui.CommonBannerPager;
import jp.quatenex.linemanga.android.ui.CustomItemContentsType;
import jp.quatenex.linemanga.android.ui.CustomItemViewClickListener;
import jp.quatenex.linemanga.android.ui.CustomItemViewType;
import jp.quatenex.linemanga.android.ui.NavBarHookRecycleViewScrollListener;
import jp.quatenex.linemanga.android.ui.SmallAdView;
import jp.quatenex.linemanga.android.utils.CheckIntervalBoolean;
import jp.quatenex.linemanga.android.utils.LapUtil;
import jp.quatenex.linemanga.android.utils.LineAdvertiseHelper;
import jp.quatenex.linemanga.android.utils.LineAnalyticsUtil;
import jp.quatenex.linemanga.android.utils.NotificationListUtil;
import jp.quatenex.linemanga.android.utils.Utils;

/**
 * Registers with the main activity as its scroll-to-top target, and receives onScrollStart and
 * onScrollEnd from the scroll listener built in onCreateView, through LineAnalyticsScrollEvent.
 */
public class HomeTopFragment extends BaseFadeAnimationInTabFragment implements LineMangaMainActivity.OnShouldScrollToTop, LineAnalyticsUtil.LineAnalyticsScrollEvent {

    /**
     * Key of the latest notification whose notice bar impression has been tracked. It starts null,
     * so the first non-null key seen in onResume is always tracked.
     */
    private String lastNoticeKey;
    /**
     * Filled in onCreate and returned by toString, so toString yields null before onCreate runs.
     */
    private String simpleName;
    ProgressBar progressBar;
    private RecyclerView recyclerView;
    private LinearLayout footerNotification;
    /**
     * Rows from the last buildItems call. logVisibleItems indexes this list by adapter position,
     * so it must stay the same list the adapter was last given.
     */
    private ArrayList<PeriodicTopHomeRecycleAdapterItem> items;
    private PeriodicTopHomeRecycleAdapter adapter;
    /**
     * Created anew in each onCreateView and consulted only by onBannerClick to drop rapid repeat
     * banner taps.
     */
    private CheckIntervalBoolean clickGuard;
    /**
     * The three loading flags are set just before a request is enqueued and cleared first thing in
     * its callbacks. A second onCreateView therefore does not start a duplicate request of the
     * same kind while one is still in flight.
     */
    boolean isLoadingVisitHistory;
    boolean isLoadingRecommend;
    boolean isLoadingHome;
    HomeApi homeApi = LineManga.createApi(HomeApi.class);
    private BookApi bookApi = LineManga.createApi(BookApi.class);
    /**
     * Read from the "key_gender" argument and 0 when none is given. onResume tracks 1 as "male", 2
     * as "female" and anything else as "all", and the click handlers pass it on to rankings and
     * tag lists.
     */
    private int gender = 0;
    /**
     * Shared with the adapter, and paused, resumed and destroyed along with the fragment
     * lifecycle. Recycled ad rows unregister their views from it.
     */
    private LineAdvertiseHelper advertiseHelper = new LineAdvertiseHelper();
    /**
     * Reset and set by buildItems according to the ad rows it emits, then passed to
     * HomeFragment.loadAds so it knows which ad slots exist.
     */
    private boolean hasTopAd = false;
    private boolean hasBottomAd = false;

    /**
     * Given to each content row built in buildItems. Every handler funnels navigation through
     * openItem, showFragment or setTabFragment, and each one that navigates also sends a click
     * event built with ParamBuilder.
     */
    private CustomItemViewClickListener itemClickListener = new CustomItemViewClickListener() {
        @Override
        public void onBookClick(Book book) {
            // A plain book tap opens the detail without a hero view. The image tap below passes
            // the tapped ImageView instead.
            openItem(ItemType.BOOK, BookDTO.getBookDTO(book), null);
        }

        @Override
        public void onBookImageClick(Book book, ImageView imageView) {
            openItem(ItemType.BOOK, BookDTO.getBookDTO(book), imageView);
        }

        @Override
        public void onContentsClick(CustomItemContentsType customItemContentsType, String id, String name, ItemType itemType) {
            // With no contents type there is nothing to route, so the tap is neither handled nor
            // tracked.
            if (customItemContentsType == null) {
                return;
            }
            // This title is used only by the free book ranking case below.
            String title = getString(jp.linebd.lbdmanga.R.string.free_book_ranking);
            // Gender filter string for the rankings. It stays null for gender 0 or any value other
            // than 1 and 2, which means no filter is passed.
            String genderStr = null;
            if (gender == 1) {
                genderStr = "gender:1";
            }
            if (gender == 2) {
                genderStr = "gender:2";
            }
            LineAnalyticsUtil.ParamBuilder track = new LineAnalyticsUtil.ParamBuilder();
            LineAnalyticsUtil.ParamBuilder homeTrack = track.setScreen("home");
            AppConfig.isDebug();
            // Menu key and list type are set before the switch, so every case is tracked the same
            // way. Only the tag, recommend and list-id cases add extra fields.
            homeTrack.setMenu(customItemContentsType.getKey()).setType("list");
            switch (customItemContentsType) {
                // The ranking cases switch the bottom tab with setTabFragment. The list cases push
                // a new fragment onto the current tab with showFragment.
                case HOME_BOOK_WEEKLY_RANKING:
                    setTabFragment(LineMangaBaseTabActivity.TabType.STORE, RankingFragment.newInstance(getString(jp.linebd.lbdmanga.R.string.ranking), genderStr, GenreApi.GenreType.BOOK_RANKING));
                    break;
                case HOME_FREE_BOOK_RANKING:
                    showFragment(RankingFragment.newInstance(title, genderStr, GenreApi.GenreType.FREE_BOOK_RANKING));
                    break;
                case HOME_FREE_BOOK_RECOMMEND:
                    showFragment(TagListFragment.newInstanceWithGender(ListTypeItemAdapter.ListType.FREE_BOOK_RECOMMEND, getString(jp.linebd.lbdmanga.R.string.free_book_recommend), gender));
                    break;
                case HOME_BOOK_RECOMMEND:
                    showFragment(TagListFragment.newInstanceWithGender(ListTypeItemAdapter.ListType.RECOMMEND_LIST, getString(jp.linebd.lbdmanga.R.string.book_recommend_for_you), gender));
                    break;
                case HOME_READING_BOOK_NEW:
                    showFragment(TagListFragment.newInstanceWithGender(ListTypeItemAdapter.ListType.READING_BOOK_NEW, getString(jp.linebd.lbdmanga.R.string.reading_book_new), gender));
                    break;
                case HOME_CUSTOM_TAG:
                    // A custom tag whose item type is neither INDIES_PRODUCT nor PRODUCT opens
                    // nothing, but its tag id is still tracked.
                    if (itemType == ItemType.INDIES_PRODUCT) {
                        showFragment(PeriodicListFragment.createIndiesTag(id, name));
                    } else if (itemType == ItemType.PRODUCT) {
                        showFragment(PeriodicListFragment.createPeriodicTag(id, name));
                    }
                    track.setTagId(id);
                    break;
                case HOME_PERIODIC_RECOMMEND:
                    showFragment(FreeRecommendListFragment.newInstance());
                    break;
                case HOME_LATEST_CHECKED_BOOK:
                    showFragment(TagListFragment.newInstanceWithProductId(ListTypeItemAdapter.ListType.BOOK_HISTORY, getString(jp.linebd.lbdmanga.R.string.book_read_history), id));
                    break;
                case HOME_ITEM_PERIODIC_RECOMMEND:
                    // 1-based position of the matching recommend list; 1 when nothing matches
                    int idx = 1;
                    boolean found = false;
                    // Walks the recommend lists of the current response and counts entries until
                    // the first PRODUCT entry whose product id equals id. Example: a match in the
                    // third entry gives idx 3. No response, no lists or no match leaves idx at 1.
                    if (response != null && response.getResult() != null && response.getResult().getItemRecommendList() != null) {
                        for (ItemRecommendList itemRecommendList : response.getResult().getItemRecommendList()) {
                            if (id != null && itemRecommendList.item.getType() == ItemType.PRODUCT && id.equals(itemRecommendList.item.getProduct().id)) {
                                found = true;
                                break;
                            }
                            idx++;
                        }
                    }
                    if (!found) {
                        idx = 1;
                    }
                    showFragment(FreeRecommendListFragment.newInstance(id, name, true, idx));
                    // indexOfListId is 0-based and matches either item type, so for a product
                    // found third it reports order 2, unless an earlier entry already matched.
                    if (!TextUtils.isEmpty(id)) {
                        track.put("list_id", id).setOrder(indexOfListId(id));
                    }
                    break;
                case HOME_ITEM_BOOK_RECOMMEND:
                    // 1-based position of the matching recommend list; 1 when nothing matches
                    idx = 1;
                    found = false;
                    // Same 1-based search as the periodic case, but it matches BOOK entries by the
                    // book's productId, and the result goes to the book list fragment.
                    if (response != null && response.getResult() != null && response.getResult().getItemRecommendList() != null) {
                        for (ItemRecommendList itemRecommendList : response.getResult().getItemRecommendList()) {
                            if (id != null && itemRecommendList.item.getType() == ItemType.BOOK && id.equals(itemRecommendList.item.getBook().productId)) {
                                found = true;
                                break;
                            }
                            idx++;
                        }
                    }
                    if (!found) {
                        idx = 1;
                    }
                    showFragment(TagListFragment.newInstanceWithProductIdAndOrder(ListTypeItemAdapter.ListType.BOOK_RECOMMEND_BY_PRODUCT_ID, name, id, idx));
                    if (!TextUtils.isEmpty(id)) {
                        track.put("list_id", id).setOrder(indexOfListId(id));
                    }
                    break;
                case HOME_CAMPAIGN_WEEKLY_RANKING:
                    setTabFragment(LineMangaBaseTabActivity.TabType.STORE, RankingFragment.newInstance(getString(jp.linebd.lbdmanga.R.string.free_book_new), genderStr, GenreApi.GenreType.FREE_BOOK_NEW));
                    break;
                case HOME_PERIODIC2_DAILY_RANKING:
                    // The periodic ranking opens on the FREE tab with no initial argument,
                    // filtered only by gender.
                    setTabFragment(LineMangaBaseTabActivity.TabType.FREE, PeriodicRankingFragment.newInstance(null, gender));
                    break;
                default:
                    break;
            }
            // Sent for every non-null contents type, including the default case, which navigates
            // nowhere.
            LineAnalyticsUtil.trackClick(track.params);
        }

        @Override
        public void onBannerClick(int index, CommonBannerPager.BannerItemType banner, BannerData bannerData) {
            // Banners without data are ignored and not tracked.
            if (bannerData == null) {
                return;
            }
            // A true result from checkInterval() drops this tap and stamps lastCheckTime with the
            // current time, so taps that keep arriving keep being dropped.
            if (clickGuard.checkInterval()) {
                clickGuard.lastCheckTime = System.currentTimeMillis();
                return;
            }
            LineAnalyticsUtil.ParamBuilder track = new LineAnalyticsUtil.ParamBuilder();
            LineAnalyticsUtil.ParamBuilder homeTrack = track.setScreen("home");
            AppConfig.isDebug();
            homeTrack.setMenu(banner.bannerName).setPosition(index).setType("periodic");
            // Banners that carry a product id open that product. All others open their link in a
            // titled web view, and the link is tracked as the URI.
            if (!TextUtils.isEmpty(bannerData.productId)) {
                Product product = new Product();
                product.id = bannerData.productId;
                // Only periodic-recommend banners mark the product periodic. openItem relies on
                // that flag to choose the periodic detail over the book list.
                if (banner == CommonBannerPager.BannerItemType.HOME_PERIODIC_RECOMMEND) {
                    product.is_periodic = true;
                }
                track.setProductId(product.id);
                openItem(ItemType.PRODUCT, BookDTO.getBookDTO(product), null);
            } else {
                Utils.openUrlWithTitle(getActivity(), bannerData.link, bannerData.title);
                track.setUri(bannerData.link);
            }
            LineAnalyticsUtil.trackClick(track.params);
        }

        @Override
        public void onItemViewClick(int position, CustomItemContentsType customItemContentsType, ItemType itemType, Object itemObject, String listId, View view) {
            // Without a type and an object there is nothing to open, so the tap is not tracked
            // either.
            if (itemType == null || itemObject == null) {
                return;
            }
            LineAnalyticsUtil.ParamBuilder track = new LineAnalyticsUtil.ParamBuilder();
            LineAnalyticsUtil.ParamBuilder homeTrack = track.setScreen("home");
            AppConfig.isDebug();
            homeTrack.setPosition(position);
            if (customItemContentsType != null) {
                track.setMenu(customItemContentsType.getKey());
            }
            if (!TextUtils.isEmpty(listId)) {
                // Recommend-list rows pass their list id, tracked with its 0-based position among
                // the response's recommend lists.
                track.put("list_id",listId).setOrder(indexOfListId(listId));
            }
            View heroView = null;
            BookDTO bookDTO = null;
            // The handling depends on the runtime class of the tapped object. An object of any
            // other class leaves bookDTO null, so openItem returns without navigating but the
            // click is still tracked.
            if (itemObject instanceof Product) {
                // Sets is_periodic on the row's own Product object, so openItem opens the periodic
                // detail for it now and on later taps.
                if (customItemContentsType == CustomItemContentsType.HOME_ITEM_PERIODIC_RECOMMEND) {
                    ((Product) itemObject).is_periodic = true;
                    track.setType("periodic");
                } else {
                    track.setType("product");
                }
                bookDTO = BookDTO.getBookDTO((Product) itemObject);
                track.setProductId(((Product) itemObject).id);
            } else if (itemObject instanceof Book) {
                bookDTO = BookDTO.getBookDTO((Book) itemObject);
                track.setType("book");
                track.setProductId(((Book) itemObject).id);
            } else if (itemObject instanceof BookDTO) {
                bookDTO = (BookDTO) itemObject;
                // Periodic recommend and custom tag rows set isPeriodic on the shown DTO itself.
                // They are tracked as periodic with the product id, falling back to the DTO id
                // when productId is empty.
                if (customItemContentsType == CustomItemContentsType.HOME_ITEM_PERIODIC_RECOMMEND
                        || customItemContentsType == CustomItemContentsType.HOME_CUSTOM_TAG) {
                    ((BookDTO) itemObject).isPeriodic = true;
                    track.setType("periodic").setProductId(TextUtils.isEmpty(bookDTO.productId) ? bookDTO.id : bookDTO.productId);
                } else if (customItemContentsType == CustomItemContentsType.HOME_BOOK_RECOMMEND) {
                    Product product = new Product();
                    product.id = ((BookDTO) itemObject).productId;
                    showFragment(BookListFragment.newProductInstance(product));
                    track.setType("product").setProductId(bookDTO.productId);
                    LineAnalyticsUtil.trackClick(track.params);
                    return;
                } else if (customItemContentsType == CustomItemContentsType.HOME_LATEST_CHECKED_BOOK
                        || customItemContentsType == CustomItemContentsType.HOME_ITEM_BOOK_RECOMMEND
                        || customItemContentsType == CustomItemContentsType.HOME_READING_BOOK_NEW
                        || customItemContentsType == CustomItemContentsType.HOME_BOOK_WEEKLY_RANKING) {
                    // Book-style rows look up the cell's image view and pass it as the hero view,
                    // so showFragmentWithView can use it for the book detail.
                    if (view != null) {
                        heroView = view.findViewById(R.id.image);
                    }
                    track.setType("book").setBookId(bookDTO.id);
                } else {
                    track.setType("product").setProductId(TextUtils.isEmpty(bookDTO.productId) ? bookDTO.id : bookDTO.productId);
                }
            }
            // openItem does nothing when bookDTO is still null, but the tracking call after it
            // still runs.
            openItem(itemType, bookDTO, heroView);
            LineAnalyticsUtil.trackClick(track.params);
        }

        @Override
        public final void onItemClick(int position, CustomItemContentsType customItemContentsType, ItemType itemType, Object itemObject, String listId) {
            // The view-less variant, so no hero view is ever found for these taps.
            onItemViewClick(position, customItemContentsType, itemType, itemObject, listId, null);
        }
    };

    @Override
    public String toString() {
        return this.simpleName;
    }

    /**
     * Returns the 0-based index of the first recommend list whose BOOK productId or PRODUCT id
     * equals listId. It returns 0 for an empty id, a missing response or no match, so 0 also
     * stands for "not found". Example: a match in the second list returns 1.
     */
    private int indexOfListId(String listId) {
        if (TextUtils.isEmpty(listId) || response == null || response.getResult() == null) {
            return 0;
        }
        List<ItemRecommendList> itemRecommendLists = response.getResult().getItemRecommendList();
        if (CollectionUtils.isEmpty(itemRecommendLists)) {
            return 0;
        }
        // The bound i <= size - 1 is the same as i < size.
        for (int i = 0; i <= itemRecommendLists.size() - 1; i++) {
            ItemRecommendList itemRecommendList = itemRecommendLists.get(i);
            // Entries with no item or no type keep the empty id and can never match.
            String id = "";
            if (itemRecommendList.getItem() != null && itemRecommendList.getItem().getType() != null) {
                switch (itemRecommendList.getItem().getType()) {
                    case BOOK:
                        id = itemRecommendList.getItem().getBook().productId;
                        break;
                    case PRODUCT:
                        id = itemRecommendList.getItem().getProduct().id;
                        break;
                }
            }
            if (!TextUtils.isEmpty(id) && id.equals(listId)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Home payload from getHome. It stays null until the first success and outlives view
     * recreation, which lets onCreateView rebuild from it. The visit history and recommend-list
     * callbacks patch new data into its result.
     */
    HomeResponse response;

    /**
     * Gender travels in the arguments bundle under "key_gender", which onCreate reads back.
     */
    public static HomeTopFragment newInstance(int gender) {
        HomeTopFragment f = new HomeTopFragment();
        Bundle b = new Bundle();
        b.putInt("key_gender", gender);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        simpleName = this.getClass().getSimpleName();

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // getInt yields 0 when the key is absent.
            gender = bundle.getInt("key_gender");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each view creation builds a new click guard, list, scroll listener and recycler
        // listener, while response, adapter and the loading flags persist across views.
        ViewGroup root = (ViewGroup) inflater.inflate(jp.linebd.lbdmanga.R.layout.periodic_top_home_page_fragment, container, false);
        clickGuard = new CheckIntervalBoolean();
        recyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
        progressBar = (ProgressBar) root.findViewById(R.id.progress);
        // Returning false ignores children's requests to bring a rectangle on screen, so the list
        // does not scroll by itself when a child asks to be shown.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()) {
            @Override
            public boolean requestChildRectangleOnScreen(RecyclerView recyclerView, View view, Rect rect, boolean b) {
                return false;
            }
        });
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // onTopReached re-checks the parent tab.
        scrollListener = new NavBarHookRecycleViewScrollListener(1) {
            @Override
            public void onTopReached() {
                checkParentTab();
            }

            @Override
            public void onBottomReached() {
                HomeTopFragment fragment = HomeTopFragment.this;
                if (fragment.getParentFragment().getParentFragment() instanceof BaseMangaTabFragment) {
                    fragment.getParentFragment().getParentFragment();
                }
            }
        };
        // Routes the listener's scroll start and end events to onScrollStart and onScrollEnd,
        // which throttle and log impressions.
        scrollListener.scrollEvent = this;
        recyclerView.addOnScrollListener(scrollListener);
        // With a response kept from an earlier view, the list is rebuilt at once and then
        // refreshed. Otherwise a home fetch starts, unless one is already running.
        if (response != null) {
            // This immediate rebuild does not schedule ad loads. The rebuilds after the refresh
            // requests do.
            updateList(false);
            if (!isLoadingVisitHistory) {
                isLoadingVisitHistory = true;
                // The recommend-list request is chained inside this callback, so the visit history
                // is patched in before the final rebuild.
                bookApi.getBookVisitHistory(1).enqueue(new DefaultErrorApiCallback() {
                    @Override
                    public void success(ApiResponse result) {
                        final BookDTOListResponse response = (BookDTOListResponse) result;
                        super.success(response);
                        isLoadingVisitHistory = false;
                        // The flag is cleared before the attachment check, so a later view can
                        // retry even when this result arrives after the fragment was detached.
                        if (!HomeTopFragment.this.isAdded() || getActivity() == null) {
                            return;
                        }
                        // The visit history is patched in only when both the stored response and
                        // the new one carry a result.
                        if (HomeTopFragment.this.response != null && HomeTopFragment.this.response.getResult() != null
                                && response != null && response.getResult() != null) {
                            HomeTopFragment.this.response.getResult().setBookVisitHistory(
                                    response.getResult().getBooks());
                        }

                        // If a recommend-list request is already in flight, it will rebuild the
                        // list itself, so none is started here.
                        if (isLoadingRecommend) {
                            return;
                        }

                        isLoadingRecommend = true;
                        homeApi.getItemRecommendList().enqueue(new ApiCallback() {
                            @Override
                            public void success(ApiResponse result) {
                                final ItemRecommendResponse response = (ItemRecommendResponse) result;
                                super.success(response);
                                isLoadingRecommend = false;
                                if (!HomeTopFragment.this.isAdded() || getActivity() == null) {
                                    return;
                                }
                                if (HomeTopFragment.this.response != null && HomeTopFragment.this.response.getResult() != null
                                        && response != null && response.getResult() != null) {
                                    HomeTopFragment.this.response.getResult().setItemRecommendList(
                                            response.getResult().getItemRecommendList());
                                }
                                // Rebuilds with ads, so the ad request runs after every refresh
                                // that completes.
                                updateList(true);
                            }

                            @Override
                            public void failure(ApiResponse response) {
                                super.failure(response);
                                isLoadingRecommend = false;
                                if (!HomeTopFragment.this.isAdded() || getActivity() == null) {
                                    return;
                                }
                                // A failed recommend-list request still rebuilds, showing the data
                                // the stored response already holds.
                                updateList(true);
                            }
                        });

                    }

                    @Override
                    public void failure(ApiResponse response) {
                        super.failure(response);
                        isLoadingVisitHistory = false;
                        if (!HomeTopFragment.this.isAdded() || getActivity() == null) {
                            return;
                        }
                        // A failed visit-history request still goes on to refresh the recommend
                        // lists, by the same path as the success case.
                        if (isLoadingRecommend) {
                            return;
                        }

                        isLoadingRecommend = true;
                        homeApi.getItemRecommendList().enqueue(new ApiCallback() {
                            @Override
                            public void success(ApiResponse result) {
                                final ItemRecommendResponse response = (ItemRecommendResponse) result;
                                super.success(response);
                                isLoadingRecommend = false;
                                if (!HomeTopFragment.this.isAdded() || getActivity() == null) {
                                    return;
                                }
                                if (HomeTopFragment.this.response != null && HomeTopFragment.this.response.getResult() != null
                                        && response != null && response.getResult() != null) {
                                    HomeTopFragment.this.response.getResult().setItemRecommendList(
                                            response.getResult().getItemRecommendList());
                                }
                                updateList(true);
                            }

                            @Override
                            public void failure(ApiResponse response) {
                                super.failure(response);
                                isLoadingRecommend = false;
                                if (!HomeTopFragment.this.isAdded() || getActivity() == null) {
                                    return;
                                }
                                updateList(true);
                            }
                        });
                    }
                });
            }
        } else if (!isLoadingHome) {
            // The spinner appears only for the very first load, before any adapter exists.
            if (adapter == null && progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            // A fresh home load clears sentEvents, so impressions for the new content are sent
            // again.
            if (sentEvents != null) {
                sentEvents.clear();
            }
            isLoadingHome = true;
            homeApi.getHome(gender).enqueue(new ApiCallback() {
                @Override
                public void success(ApiResponse result) {
                    final HomeResponse response = (HomeResponse) result;
                    super.success(response);
                    // The response is stored before the attachment check, so a later onCreateView
                    // can reuse it even if this view is already gone.
                    HomeTopFragment.this.response = response;
                    isLoadingHome = false;
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    if (getActivity() == null || !isAdded()) {
                        return;
                    }
                    // The first build after a home load also schedules the ads.
                    updateList(true);
                }

                @Override
                public void failure(ApiResponse result) {
                    super.failure(result);
                    // On failure the response stays null, so the next onCreateView tries getHome
                    // again.
                    isLoadingHome = false;
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });
        }
        // Posting delays the check until the list has been laid out, so the listener sees the real
        // scroll position.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                scrollListener.checkScrollPosition(recyclerView);
            }
        });

        // Recycled SmallAdView rows release both their left and right ad views from the shared
        // advertiseHelper.
        recyclerView.setRecyclerListener(new RecyclerView.RecyclerListener() {
            @Override
            public final void onViewRecycled(final RecyclerView.ViewHolder view) {
                if (view instanceof PeriodicTopHomeRecycleAdapter.ViewHolder) {
                    if (((PeriodicTopHomeRecycleAdapter.ViewHolder) view).itemView instanceof SmallAdView) {
                        advertiseHelper.unregisterAdView(((SmallAdView) ((PeriodicTopHomeRecycleAdapter.ViewHolder) view).itemView).getLineAdViewLeft());
                        advertiseHelper.unregisterAdView(((SmallAdView) ((PeriodicTopHomeRecycleAdapter.ViewHolder) view).itemView).getLineAdViewRight());
                    }
                }
            }
        });

        footerNotification = (LinearLayout) root.findViewById(R.id.footer_notification);

        // The main activity keeps this fragment as its scroll-to-top listener, which calls
        // scrollToTop.
        if (getActivity() instanceof LineMangaMainActivity) {
            ((LineMangaMainActivity) getActivity()).scrollToTopListener = this;
        }

        return root;
    }

    /**
     * Rebuilds the rows from the response. The adapter is created once and attached on the first
     * call, and later calls hand it the new list. With isAd set, and only when nested as
     * MangaTabRootFragment inside HomeFragment, it loads ads 100 ms later.
     */
    private void updateList(boolean isAd) {
        items = buildItems();
        if (adapter == null) {
            // The adapter keeps the helper, so ad rows share the same lifecycle calls.
            adapter = new PeriodicTopHomeRecycleAdapter(getActivity(), items, advertiseHelper);
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(adapter);
        } else {
            adapter.setItems(items);
        }
        if (isAd && getParentFragment() instanceof MangaTabRootFragment && getParentFragment().getParentFragment() instanceof HomeFragment) {
            // The runnable reads items, hasTopAd and hasBottomAd from the fields when it runs, so
            // a rebuild during the delay passes the newer values.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The parent chain is resolved again after the delay because the fragment may
                    // have been detached in the meantime.
                    HomeFragment home = homeFragment();
                    if (home == null) {
                        return;
                    }
                    // The bottom small ad is requested only after the top one reports it has
                    // loaded.
                    home.loadAds(LapUtil.LapViewKey.MANGA_HOME_TOP_SMALL, new HomeFragment.OnLadLoaded() {
                        @Override
                        public void onLoaded() {
                            // Resolved again because the top ad callback can arrive after the
                            // fragment has been detached.
                            HomeFragment stillHome = homeFragment();
                            if (stillHome == null) {
                                return;
                            }
                            stillHome.loadAds(LapUtil.LapViewKey.MANGA_HOME_BOTTOM_SMALL, null, adapter, items, hasTopAd, hasBottomAd);
                        }
                    }, adapter, items, hasTopAd, hasBottomAd);
                }
            }, 100);
        }
    }

    /** The Home tab that holds this fragment, or null once the fragment has been detached. */
    private HomeFragment homeFragment() {
        Fragment parent = getParentFragment();
        return parent != null && parent.getParentFragment() instanceof HomeFragment ? (HomeFragment) parent.getParentFragment() : null;
    }

    public final void checkParentTab() {
        if (getParentFragment().getParentFragment() instanceof BaseMangaTabFragment) {
            getParentFragment().getParentFragment();
        }
    }

    /**
     * Created in onCreateView and reset in onStop; the null check there covers a stop before any
     * view was created.
     */
    private NavBarHookRecycleViewScrollListener scrollListener;

    @Override
    public void onStop() {
        super.onStop();
        checkParentTab();
        if (scrollListener != null) {
            scrollListener.reset();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume tracks a home screen view tagged with the gender tab, resumes the ads and
        // refreshes the notification bar.
        checkParentTab();
        String tab = "all";
        if (gender == 1) {
            tab = "male";
        }
        if (gender == 2) {
            tab = "female";
        }
        Map<String, String> props = new HashMap<String, String>();
        props.put("tab", tab);
        LineAnalyticsUtil.trackScreenWithParams("home", props);
        if (advertiseHelper != null) {
            advertiseHelper.resumeAds();
        }

        if (getActivity() instanceof LineMangaMainActivity) {
            // The bar is bound at once from the current state, then bound again below if the
            // unread check reports news.
            NotificationListUtil.bindNotificationBar(footerNotification, (LineMangaMainActivity) getActivity(), "home");
            ((LineMangaMainActivity) getActivity()).checkUnreadNotification(new LineMangaBaseTabActivity.FetchNotificationUnreadNewestListener() {
                @Override
                public void onUnreadChecked(boolean b) {
                    // The unread check answers asynchronously, so the fragment may be detached by
                    // then.
                    if (getActivity() == null) {
                        return;
                    }
                    if (!isAdded()) {
                        return;
                    }
                    if (b) {
                        NotificationListUtil.bindNotificationBar(footerNotification, (LineMangaMainActivity) getActivity(), "home");
                    }
                    // A notice bar impression is sent only when the latest notification's key
                    // differs from the last one tracked. A notification with a null key is never
                    // tracked.
                    if (((LineMangaMainActivity) getActivity()).latestNotification != null
                            && ((LineMangaMainActivity) getActivity()).latestNotification.getKey() != null
                            && !((LineMangaMainActivity) getActivity()).latestNotification.getKey().equals(lastNoticeKey)) {
                        lastNoticeKey = ((LineMangaMainActivity) getActivity()).latestNotification.getKey();
                        LineAnalyticsUtil.ParamBuilder track = new LineAnalyticsUtil.ParamBuilder();
                        track.setScreen("home").setMenu("notice_bar");
                        LineAnalyticsUtil.trackImpression(track.params);
                    }
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Turns the response sections into rows, in server order. Each branch needs both the expected
     * section id and the expected section class, and anything else is dropped. It returns an empty
     * list, with no footer rows, when the response is missing, invalid or has no sections, or when
     * the fragment is detached.
     */
    private ArrayList<PeriodicTopHomeRecycleAdapterItem> buildItems() {
        // The ad flags are reset on every build, so they describe only the rows returned by this
        // call.
        hasTopAd = false;
        hasBottomAd = false;
        ArrayList<PeriodicTopHomeRecycleAdapterItem> ret = new ArrayList<PeriodicTopHomeRecycleAdapterItem>();
        if (response == null || !isAdded() || getActivity() == null || !response.isValid()) {
            return ret;
        }
        HomeResponse.Result result = response.getResult();
        if (result == null) {
            return ret;
        }
        List<Section> sections = result.getSections();
        if (CollectionUtils.isEmpty(sections)) {
            return ret;
        }
        // Counts the ad rows emitted so far, which tells the first ad slot from the later ones.
        int adCount = 0;
        for (Section section : sections) {
            if (section == null) {
                continue;
            }
            String sectionId = section.getSectionId();
            if ("home_top_banners".equals(sectionId)) {
                if (section instanceof BannerSection) {
                    final BannerSection bannerSection = (BannerSection) section;
                    if (!CollectionUtils.isEmpty(bannerSection.getComponents())) {
                        // Each banner component with at least one banner becomes its own top
                        // banner row.
                        for (BannerSection.Component component : bannerSection.getComponents()) {
                            if (!CollectionUtils.isEmpty(component.getBanners())) {
                                PeriodicTopHomeRecycleAdapterItem item = new PeriodicTopHomeRecycleAdapterItem();
                                item.viewType = CustomItemViewType.BANNER_HOME_TOP;
                                item.contents = component.getBanners();
                                item.clickListener = itemClickListener;
                                ret.add(item);
                            }
                        }
                    }
                }
            } else if ("tags".equals(sectionId)) {
                if (section instanceof TagSection) {
                    TagSection tagSection = (TagSection) section;
                    if (!CollectionUtils.isEmpty(tagSection.getComponents())) {
                        for (final TagSection.Component component : tagSection.getComponents()) {
                            if (component != null) {
                                // Tag rows show at most six items. Example: a component with ten
                                // items keeps its first six.
                                ArrayList items = new ArrayList<>(component.getItems());
                                if (component.getItems().size() > 6) {
                                    items = new ArrayList<>(component.getItems().subList(0, 6));
                                }
                                if (!CollectionUtils.isEmpty(items)) {
                                    PeriodicTopHomeRecycleAdapterItem i = new PeriodicTopHomeRecycleAdapterItem();
                                    // view type 2 shows the tag as periodic cards
                                    boolean isPeriodic = component.getTag() != null && component.getTag().getViewType() == 2;
                                    i.viewType = isPeriodic ? CustomItemViewType.PERIODIC_CARD : CustomItemViewType.CUSTOM_ITEM_HORIZON;
                                    i.contentsType = CustomItemContentsType.HOME_CUSTOM_TAG;
                                    i.contents = items;
                                    if (component.getTag() != null) {
                                        i.title = component.getTag().getName();
                                        // additionalId is the tag id, which logVisibleItems sends
                                        // as list_id with its impressions.
                                        i.additionalId = component.getTag().getId();
                                    }
                                    i.clickListener = itemClickListener;
                                    ret.add(i);
                                }
                            }
                        }
                    }
                }
            } else if ("campaign_ranking".equals(sectionId)) {
                if (section instanceof BookDtoSection) {
                    final BookDtoSection sec = (BookDtoSection) section;
                    if (!CollectionUtils.isEmpty(sec.getComponents())) {
                        for (BookDtoSection.Component component : sec.getComponents()) {
                            if (!CollectionUtils.isEmpty(component.getBookDTOs())) {
                                // The free ranking keeps at most nine books per component.
                                ArrayList<BookDTO> books = new ArrayList<BookDTO>(component.getBookDTOs());
                                if (component.getBookDTOs().size() > 9) {
                                    books = new ArrayList<BookDTO>(component.getBookDTOs().subList(0, 9));
                                }
                                {
                                    PeriodicTopHomeRecycleAdapterItem i = new PeriodicTopHomeRecycleAdapterItem();
                                    i.viewType = CustomItemViewType.CUSTOM_ITEM_VERTICAL_RANKING;
                                    i.contentsType = CustomItemContentsType.HOME_FREE_BOOK_RANKING;
                                    i.contents = books;
                                    // Row titles double as keys: logVisibleItems uses the title to
                                    // look up the row's pager position, and skips rows without a
                                    // title.
                                    i.title = getString(jp.linebd.lbdmanga.R.string.free_book_ranking);
                                    i.clickListener = itemClickListener;
                                    ret.add(i);
                                }
                            }
                        }
                    }
                }
            } else if ("campaign_recommend".equals(sectionId)) {
                if (section instanceof BookDtoSection) {
                    final BookDtoSection sec = (BookDtoSection) section;
                    if (!CollectionUtils.isEmpty(sec.getComponents())) {
                        for (BookDtoSection.Component component : sec.getComponents()) {
                            if (!CollectionUtils.isEmpty(component.getBookDTOs())) {
                                ArrayList<BookDTO> books = new ArrayList<BookDTO>(component.getBookDTOs());
                                // Recommend cards keep at most four books per component.
                                if (component.getBookDTOs().size() > 4) {
                                    books = new ArrayList<BookDTO>(component.getBookDTOs().subList(0, 4));
                                }
                                {
                                    PeriodicTopHomeRecycleAdapterItem i = new PeriodicTopHomeRecycleAdapterItem();
                                    i.viewType = CustomItemViewType.CUSTOM_ITEM_HORIZON_WITH_BTN_AND_RATING;
                                    i.contentsType = CustomItemContentsType.HOME_FREE_BOOK_RECOMMEND;
                                    i.contents = books;
                                    i.title = getString(jp.linebd.lbdmanga.R.string.free_book_recommend);
                                    i.clickListener = itemClickListener;
                                    ret.add(i);
                                }
                            }
                        }
                    }
                }
            } else if ("campaign_weekly_ranking".equals(sectionId)) {
                if (section instanceof BookDtoSection) {
                    final BookDtoSection sec = (BookDtoSection) section;
                    if (!CollectionUtils.isEmpty(sec.getComponents())) {
                        for (BookDtoSection.Component component : sec.getComponents()) {
                            if (!CollectionUtils.isEmpty(component.getBookDTOs())) {
                                ArrayList<BookDTO> books = new ArrayList<BookDTO>(component.getBookDTOs());
                                if (component.getBookDTOs().size() > 4) {
                                    books = new ArrayList<BookDTO>(component.getBookDTOs().subList(0, 4));
                                }
                                {
                                    PeriodicTopHomeRecycleAdapterItem i = new PeriodicTopHomeRecycleAdapterItem();
                                    i.viewType = CustomItemViewType.CUSTOM_ITEM_HORIZON_WITH_BTN_AND_RATING;
                                    i.contentsType = CustomItemContentsType.HOME_CAMPAIGN_WEEKLY_RANKING;
                                    i.contents = books;
                                    // This row uses the same title string as the campaign
                                    // recommend row, so logVisibleItems finds the same
                                    // pagerPositions entry for both.
                                    i.title = getString(jp.linebd.lbdmanga.R.string.free_book_recommend);
                                    i.clickListener = itemClickListener;
                                    ret.add(i);
                                }
                            }
                        }
                    }
                }
            } else if ("periodic_recommend".equals(sectionId)) {
                if (section instanceof ProductSection) {
                    final ProductSection sec = (ProductSection) section;
                    if (!CollectionUtils.isEmpty(sec.getComponents())) {
                            // Each product becomes a BannerData holding its square periodic
                            // thumbnail, background color and product id. Tapping it goes through
                            // onBannerClick, which opens the product by that id.
                            for (ProductSection.Component component : sec.getComponents()) {
                                if (component != null && !CollectionUtils.isEmpty(component.getProducts())) {
                                    PeriodicTopHomeRecycleAdapterItem i = new PeriodicTopHomeRecycleAdapterItem();
                                    i.viewType = CustomItemViewType.BANNER_HOME_PERIODIC_RECOMMEND;
                                    ArrayList<BannerData> banners = new ArrayList<BannerData>();
                                    int j = 0;
                                    for (Product product : component.getProducts()) {
                                        // j runs from 0 to 5 before the break, so at most six
                                        // banners are built. Example: eight products give six
                                        // banners.
                                        if (j > 5) {
                                            break;
                                        }
                                        BannerData data = new BannerData();
                                        data.imageUrl = product.thumbnailPeriodicSquare2;
                                        data.backgroundColor = product.thumbnailPeriodicSquare2BackgroundColor;
                                        data.productId = product.id;
                                        banners.add(data);
                                        j++;
                                    }
                                    i.contents = banners;
                                    i.clickListener = itemClickListener;
                                    i.contentsType = CustomItemContentsType.HOME_PERIODIC_RECOMMEND;
                                    i.title = getString(jp.linebd.lbdmanga.R.string.periodic_recommend_for_you);
                                    ret.add(i);
                                }
                            }
                    }
                }
            } else if ("periodic2_daily_ranking".equals(sectionId)) {
                if (section instanceof ProductSection) {
                    final ProductSection sec = (ProductSection) section;
                    if (!CollectionUtils.isEmpty(sec.getComponents())) {
                        for (ProductSection.Component component : sec.getComponents()) {
                            if (component != null && !CollectionUtils.isEmpty(component.getProducts())) {
                                PeriodicTopHomeRecycleAdapterItem i = new PeriodicTopHomeRecycleAdapterItem();
                                // Same banner view as the periodic recommend row, but a different
                                // contents type, which sets both the tracked key and the tab the
                                // title tap opens.
                                i.viewType = CustomItemViewType.BANNER_HOME_PERIODIC_RECOMMEND;
                                ArrayList<BannerData> banners = new ArrayList<BannerData>();
                                int j = 0;
                                for (Product product : component.getProducts()) {
                                    if (j > 5) {
                                        break;
                                    }
                                    BannerData data = new BannerData();
                                    data.imageUrl = product.thumbnailPeriodicSquare2;
                                    data.backgroundColor = product.thumbnailPeriodicSquare2BackgroundColor;
                                    data.productId = product.id;
                                    banners.add(data);
                                    j++;
                                }
                                i.contents = banners;
                                i.clickListener = itemClickListener;
                                i.contentsType = CustomItemContentsType.HOME_PERIODIC2_DAILY_RANKING;
                                i.title = getString(jp.linebd.lbdmanga.R.string.periodic_ranking);
                                ret.add(i);
                            }
                        }
                    }
                }
            } else if ("recommend_list".equals(sectionId)) {
                if (section instanceof BookDtoSection) {
                    final BookDtoSection sec = (BookDtoSection) section;
                    if (!CollectionUtils.isEmpty(sec.getComponents())) {
                        for (BookDtoSection.Component component : sec.getComponents()) {
                            if (!CollectionUtils.isEmpty(component.getBookDTOs())) {
                                // The book recommend row keeps at most nine books.
                                ArrayList<BookDTO> books = new ArrayList<BookDTO>(component.getBookDTOs());
                                if (component.getBookDTOs().size() > 9) {
                                    books = new ArrayList<BookDTO>(component.getBookDTOs().subList(0, 9));
                                }
                                {
                                    PeriodicTopHomeRecycleAdapterItem i = new PeriodicTopHomeRecycleAdapterItem();
                                    i.viewType = CustomItemViewType.CUSTOM_ITEM_VERTICAL;
                                    i.contentsType = CustomItemContentsType.HOME_BOOK_RECOMMEND;
                                    i.contents = books;
                                    i.title = getString(jp.linebd.lbdmanga.R.string.book_recommend_for_you);
                                    i.clickListener = itemClickListener;
                                    ret.add(i);
                                }
                            }
                        }
                    }
                }
            } else if ("book_weekly_ranking".equals(sectionId)) {
                if (section instanceof BookDtoSection) {
                    final BookDtoSection sec = (BookDtoSection) section;
                    if (!CollectionUtils.isEmpty(sec.getComponents())) {
                        for (BookDtoSection.Component component : sec.getComponents()) {
                            if (!CollectionUtils.isEmpty(component.getBookDTOs())) {
                                ArrayList<BookDTO> books = new ArrayList<BookDTO>(component.getBookDTOs());
                                if (component.getBookDTOs().size() > 9) {
                                    books = new ArrayList<BookDTO>(component.getBookDTOs().subList(0, 9));
                                }
                                {
                                    PeriodicTopHomeRecycleAdapterItem i = new PeriodicTopHomeRecycleAdapterItem();
                                    i.viewType = CustomItemViewType.CUSTOM_ITEM_VERTICAL;
                                    i.contentsType = CustomItemContentsType.HOME_BOOK_WEEKLY_RANKING;
                                    i.contents = books;
                                    // The weekly book ranking keeps at most nine books.
                                    i.title = getString(jp.linebd.lbdmanga.R.string.sell_ranking);
                                    i.clickListener = itemClickListener;
                                    ret.add(i);
                                }
                            }
                        }
                    }
                }
            } else if ("personal_recent_list".equals(sectionId)) {
                if (section instanceof BookDtoSection) {
                    final BookDtoSection sec = (BookDtoSection) section;
                    if (!CollectionUtils.isEmpty(sec.getComponents())) {
                        for (BookDtoSection.Component component : sec.getComponents()) {
                            if (!CollectionUtils.isEmpty(component.getBookDTOs())) {
                                // Recently read books keep at most four entries per component.
                                ArrayList<BookDTO> books = new ArrayList<BookDTO>(component.getBookDTOs());
                                if (component.getBookDTOs().size() > 4) {
                                    books = new ArrayList<BookDTO>(component.getBookDTOs().subList(0, 4));
                                }
                                {
                                    PeriodicTopHomeRecycleAdapterItem i = new PeriodicTopHomeRecycleAdapterItem();
                                    i.viewType = CustomItemViewType.CUSTOM_ITEM_HORIZON_WITH_BTN;
                                    i.contentsType = CustomItemContentsType.HOME_READING_BOOK_NEW;
                                    i.contents = books;
                                    i.title = getString(jp.linebd.lbdmanga.R.string.reading_book_new);
                                    i.clickListener = itemClickListener;
                                    ret.add(i);
                                }
                            }
                        }
                    }
                }
            } else if ("book_visit_history".equals(sectionId)) {
                if (section instanceof BookDtoSection) {
                    final BookDtoSection sec = (BookDtoSection) section;
                    if (!CollectionUtils.isEmpty(sec.getComponents())) {
                        for (BookDtoSection.Component component : sec.getComponents()) {
                            if (!CollectionUtils.isEmpty(component.getBookDTOs())) {
                                // Visit history keeps at most nine books per component.
                                ArrayList<BookDTO> books = new ArrayList<BookDTO>(component.getBookDTOs());
                                if (component.getBookDTOs().size() > 9) {
                                    books = new ArrayList<BookDTO>(component.getBookDTOs().subList(0, 9));
                                }
                                {
                                    PeriodicTopHomeRecycleAdapterItem i = new PeriodicTopHomeRecycleAdapterItem();
                                    i.viewType = CustomItemViewType.CUSTOM_ITEM_VERTICAL;
                                    i.contentsType = CustomItemContentsType.HOME_LATEST_CHECKED_BOOK;
                                    i.contents = books;
                                    i.title = getString(jp.linebd.lbdmanga.R.string.book_read_history);
                                    i.clickListener = itemClickListener;
                                    ret.add(i);
                                }
                            }
                        }
                    }
                }
            } else if ("item_recommend_list".equals(sectionId)) {
                // Each recommend list becomes its own row, rather than one row per component. This
                // code sets the item type on the response objects themselves, and onContentsClick
                // and indexOfListId later rely on it.
                if (section instanceof RecommendListSection) {
                    final RecommendListSection sec = (RecommendListSection) section;
                    if (!CollectionUtils.isEmpty(sec.getComponents())) {
                        for (RecommendListSection.Component component : sec.getComponents()) {
                            if (!CollectionUtils.isEmpty(component.getItems())) {
                                for (ItemRecommendList list : component.getItems()) {
                                    if (list != null) {
                                        PeriodicTopHomeRecycleAdapterItem i = new PeriodicTopHomeRecycleAdapterItem();
                                        // List type 1 is treated as a product-based list with up
                                        // to six entries. Any other value is treated as a
                                        // book-based list with up to nine.
                                        if (list.getType() == 1) {
                                            list.item.type = ItemType.PRODUCT;
                                            i.title = getString(jp.linebd.lbdmanga.R.string.for_book_read, list.item.getProduct().name);
                                            // additionalId holds the product id, the same id
                                            // onContentsClick and indexOfListId match against.
                                            i.additionalId = list.item.getProduct().id;
                                            i.viewType = CustomItemViewType.CUSTOM_ITEM_HORIZON;
                                            i.contentsType = CustomItemContentsType.HOME_ITEM_PERIODIC_RECOMMEND;
                                            List books = list.getList();
                                            if (books.size() > 6) {
                                                books = new ArrayList<>(list.getList().subList(0, 6));
                                            }
                                            // Every element is cast to BookDTO and tagged PRODUCT,
                                            // so logVisibleItems reports it by product_id.
                                            for (Object dto : books) {
                                                ((BookDTO) dto).type = ItemType.PRODUCT;
                                            }
                                            i.contents = books;
                                        } else {
                                            list.item.type = ItemType.BOOK;
                                            i.title = getString(jp.linebd.lbdmanga.R.string.for_book_read, list.item.getBook().name);
                                            // Book-based lists use the book's productId as list
                                            // id, matching how onContentsClick and indexOfListId
                                            // look up BOOK entries.
                                            i.additionalId = list.item.getBook().productId;
                                            i.viewType = CustomItemViewType.CUSTOM_ITEM_VERTICAL;
                                            i.contentsType = CustomItemContentsType.HOME_ITEM_BOOK_RECOMMEND;
                                            List books = list.getList();
                                            if (books.size() > 9) {
                                                books = new ArrayList<>(list.getList().subList(0, 9));
                                            }
                                            // Tagging each DTO as BOOK makes logVisibleItems
                                            // report it by book_id.
                                            for (Object dto : books) {
                                                ((BookDTO) dto).type = ItemType.BOOK;
                                            }
                                            i.contents = books;
                                        }
                                        i.clickListener = itemClickListener;
                                        ret.add(i);
                                    }
                                }
                            }
                        }
                    }

                }
            } else if ("ads".equals(sectionId) && LineManga.getInstance().isLoggedIn() && !Utils.isTablet(getActivity())) {
                PeriodicTopHomeRecycleAdapterItem i = new PeriodicTopHomeRecycleAdapterItem();
                i.title = getString(jp.linebd.lbdmanga.R.string.ad);
                // the first ad slot is the top ad, any later one the bottom ad
                if (adCount == 0) {
                    i.contentsType = CustomItemContentsType.LAP_TOP;
                    hasTopAd = true;
                } else {
                    i.contentsType = CustomItemContentsType.LAP_BOTTOM;
                    hasBottomAd = true;
                }
                i.viewType = CustomItemViewType.LAP;
                ret.add(i);
                adCount++;
            }
        }
        {
            // Both footer rows are appended after every section, so the list always ends with the
            // spacer and then the footer.
            PeriodicTopHomeRecycleAdapterItem i = new PeriodicTopHomeRecycleAdapterItem();
            i.viewType = CustomItemViewType.FOOTER_SPACE;
            ret.add(i);
        }
        {
            PeriodicTopHomeRecycleAdapterItem i = new PeriodicTopHomeRecycleAdapterItem();
            i.viewType = CustomItemViewType.FOOTER;
            ret.add(i);
        }
        return ret;
    }

    /**
     * Opens the right detail for a tapped item. Products open the periodic detail when is_periodic
     * is set and the product's book list otherwise. Books open the book detail by id, with the
     * hero view when one is given. A null DTO or any other item type does nothing.
     */
    protected final void openItem(ItemType itemType, BookDTO bookDTO, View heroView) {
        if (bookDTO == null) {
            return;
        }
        if (ItemType.PRODUCT.equals(itemType)) {
            Product product = bookDTO.getProduct();
            if (product.is_periodic) {
                showFragment(PeriodicProductDetailFragment.newInstanceForProduct(product));
            } else {
                showFragment(BookListFragment.newProductInstance(product));
            }
            return;
        }

        if (ItemType.BOOK.equals(itemType)) {
            if (heroView == null) {
                showFragment(BookDetailFragment.newInstance(bookDTO.getBook().id));
            } else {
                showFragmentWithView(BookDetailFragment.newInstance(bookDTO.getBook().id, heroView), heroView);
            }
        }
    }

    @Override
    public final void scrollToTop() {
        // The main activity can ask before the view exists, hence the null check.
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen counts as a scroll end, so the rows still visible are logged, subject
        // to the same throttle.
        onScrollEnd();
        if (advertiseHelper != null) {
            advertiseHelper.pauseAds();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (advertiseHelper != null) {
            advertiseHelper.destroyAds();
        }
    }

    /**
     * Impression events already sent. Only a fresh getHome clears it, and new events are checked
     * against it with contains() before being sent.
     */
    List<LineAnalyticsUtil.LAEventObject> sentEvents = new ArrayList<LineAnalyticsUtil.LAEventObject>();

    /**
     * Throttles impression logging. onScrollStart stamps it, and onScrollEnd skips logging
     * whenever its checkInterval() reports true.
     */
    private CheckIntervalBoolean scrollCheck = new CheckIntervalBoolean(1000);

    /**
     * For each completely visible row, it works out the row's key and current page, builds one
     * event per item on that page, drops events already sent, and sends one impression listing the
     * rest. The top banner row instead yields a single banner impression.
     */
    private void logVisibleItems() {
        if (recyclerView == null || recyclerView.getLayoutManager() == null || adapter == null
                || CollectionUtils.isEmpty(items)) {
            return;
        }

        // Only completely visible rows count. With none, both positions are negative and the order
        // check skips them.
        int first = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        int last = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();
        for (int order = first; order <= last; order++) {
            if (order < 0) {
                continue;
            }
            // Positions past the end of the row list stop the scan.
            if (order >= items.size()) {
                break;
            }
            PeriodicTopHomeRecycleAdapterItem item = items.get(order);
            if (item != null) {
                // From here to the end of the block this local name hides the items field.
                LineAnalyticsUtil.ItemListBuilder items = new LineAnalyticsUtil.ItemListBuilder();
                // The row's title is what the adapter's pagerPositions map is keyed by. A top
                // banner without a title falls back to "banner".
                String position = item.title;
                if (TextUtils.isEmpty(position) && item.viewType == CustomItemViewType.BANNER_HOME_TOP) {
                    position = "banner";
                }
                if (TextUtils.isEmpty(position)) {
                    continue;
                }
                String eventTypeName = null;
                // The event name comes from the contents type key. Banner rows without a contents
                // type fall back to their banner pager names, and rows that still have no name are
                // skipped.
                if (item.contentsType != null) {
                    eventTypeName = item.contentsType.getKey();
                }
                if (TextUtils.isEmpty(eventTypeName)) {
                    if (item.viewType == CustomItemViewType.BANNER_HOME_TOP) {
                        eventTypeName = CommonBannerPager.BannerItemType.HOME_TOP.bannerName;
                    }
                    if (item.viewType == CustomItemViewType.BANNER_HOME_PERIODIC_RECOMMEND) {
                        eventTypeName = CommonBannerPager.BannerItemType.HOME_PERIODIC_RECOMMEND.bannerName;
                    }
                }
                if (TextUtils.isEmpty(eventTypeName)) {
                    continue;
                }
                // current page of the row, as tracked by the adapter per title
                Map<String, Integer> pageIndexes = adapter.pagerPositions;
                // A row missing from the map counts as page 0.
                int pageIndex = pageIndexes != null && adapter.pagerPositions.containsKey(position)
                        ? adapter.pagerPositions.get(position).intValue() : 0;
                // Items shown per page, by view type and device. Any other view type keeps 0, so
                // ad and footer rows produce no item events.
                int itemDisplayNum = 0;
                switch (item.viewType) {
                    case BANNER_HOME_TOP:
                        itemDisplayNum = 1;
                        break;
                    case PERIODIC_CARD:
                        itemDisplayNum = 1;
                        break;
                    case CUSTOM_ITEM_HORIZON:
                        itemDisplayNum = Utils.isTablet(getActivity()) ? 3 : 2;
                        break;
                    case CUSTOM_ITEM_VERTICAL_RANKING:
                        itemDisplayNum = Utils.isTablet(getActivity()) ? 5 : 3;
                        break;
                    case CUSTOM_ITEM_VERTICAL:
                        itemDisplayNum = Utils.isTablet(getActivity()) ? 5 : 3;
                        break;
                    case CUSTOM_ITEM_HORIZON_WITH_BTN_AND_RATING:
                        itemDisplayNum = Utils.isTablet(getActivity()) ? 2 : 1;
                        break;
                    case CUSTOM_ITEM_HORIZON_WITH_BTN:
                        itemDisplayNum = Utils.isTablet(getActivity()) ? 2 : 1;
                        break;
                    case BANNER_HOME_PERIODIC_RECOMMEND:
                        itemDisplayNum = Utils.isTablet(getActivity()) ? 2 : 1;
                        break;
                }
                LineAnalyticsUtil.LAEventObject bannerEvent = null;
                if (itemDisplayNum > 0 && item.contents instanceof List) {
                    List contents = (List) item.contents;
                    // The shown slice is pageIndex * itemDisplayNum up to the next page, cut at
                    // the list size. Example: a nine-book vertical row on a phone at page 2 covers
                    // positions 6, 7 and 8.
                    for (int orderIndex = pageIndex * itemDisplayNum; orderIndex < Math.min(pageIndex * itemDisplayNum + itemDisplayNum, contents.size()); orderIndex++) {
                        LineAnalyticsUtil.LAEventObject event = new LineAnalyticsUtil.LAEventObject();
                        event.key = eventTypeName;
                        event.position = orderIndex;
                        if (contents.get(orderIndex) instanceof BannerData) {
                            // A top banner becomes a separate banner event and the loop ends. That
                            // event never goes through sentEvents, so it is sent on each call that
                            // sees the row.
                            if (item.viewType == CustomItemViewType.BANNER_HOME_TOP) {
                                event.key = "uri";
                                event.value = ((BannerData) contents.get(orderIndex)).link;
                                bannerEvent = event;
                                break;
                            }
                            if (item.viewType == CustomItemViewType.BANNER_HOME_PERIODIC_RECOMMEND) {
                                event.key = "product_id";
                                event.value = ((BannerData) contents.get(orderIndex)).productId;
                            }
                        } else if (contents.get(orderIndex) instanceof BookDTO) {
                            BookDTO bookDTO = (BookDTO) contents.get(orderIndex);
                            // Weekly ranking and book recommend rows are always reported by
                            // product id. Other DTOs use book_id or product_id according to the
                            // type that buildItems set.
                            if (item.contentsType == CustomItemContentsType.HOME_BOOK_WEEKLY_RANKING
                                    || item.contentsType == CustomItemContentsType.HOME_BOOK_RECOMMEND) {
                                event.key = "product_id";
                                event.value = TextUtils.isEmpty(bookDTO.productId) ? bookDTO.id : bookDTO.productId;
                            } else if (bookDTO.getType() == ItemType.BOOK) {
                                event.key = "book_id";
                                event.value = bookDTO.id;
                            } else if (bookDTO.getType() == ItemType.PRODUCT) {
                                event.key = "product_id";
                                event.value = TextUtils.isEmpty(bookDTO.productId) ? bookDTO.id : bookDTO.productId;
                            }
                        }
                        // Only events not yet in sentEvents are recorded and added to this row's
                        // impression list.
                        if (!sentEvents.contains(event)) {
                            sentEvents.add(event);
                            items.addEventItem(event);
                        }
                    }
                }
                // One impression per row carries all its new events, plus the list id and its
                // order for recommend-list rows.
                if (!CollectionUtils.isEmpty(items.items)) {
                    LineAnalyticsUtil.ParamBuilder track = new LineAnalyticsUtil.ParamBuilder();
                    LineAnalyticsUtil.ParamBuilder elementTrack = track.setScreen("home").setMenu(eventTypeName);
                    AppConfig.isDebug();
                    elementTrack.setItemList(items.toString());
                    String listId = item.additionalId;
                    if (!TextUtils.isEmpty(listId)) {
                        track.put("list_id", listId).setOrder(indexOfListId(listId));
                    }
                    LineAnalyticsUtil.trackImpression(track.params);
                }
                // The top banner impression is sent on its own, with its position and link.
                if (bannerEvent != null) {
                    LineAnalyticsUtil.ParamBuilder track = new LineAnalyticsUtil.ParamBuilder();
                    LineAnalyticsUtil.ParamBuilder elementTrack = track.setScreen("home").setMenu(eventTypeName);
                    AppConfig.isDebug();
                    elementTrack.setPosition(bannerEvent.position).setUri(bannerEvent.value);
                    LineAnalyticsUtil.trackImpression(track.params);
                }
            }
        }
    }

    @Override
    public void onScrollEnd() {
        // A true checkInterval() result skips logging for this scroll end.
        if (scrollCheck.checkInterval()) {
            return;
        }
        logVisibleItems();
    }

    @Override
    public void onScrollStart() {
        // Records the scroll start time in scrollCheck, which the check in onScrollEnd then works
        // from.
        scrollCheck.lastCheckTime = System.currentTimeMillis();
    }

}
