/*
 * Shows the store top screen for one of three audience variants and tracks what the user sees and
 * taps there. The variant is read from the fragment arguments. onActivityCreated requests the
 * store top sections once, and bindResult turns each recognised section component into one
 * RecyclerView row, framed by a header row and two footer rows. The shared click listener routes
 * row, banner and section-title clicks to ranking, detail, tag or URL screens and sends a click
 * event for each. Scroll callbacks feed throttled impression tracking that skips items already in
 * reportedEvents. The fetched result is cached, so a recreated view rebinds from memory instead of
 * requesting again.
 */
package jp.quatenex.linemanga.android.fragment;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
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

import jp.linebd.lbdmanga.R;
import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.LineMangaBaseTabActivity;
import jp.quatenex.linemanga.android.LineMangaMainActivity;
import jp.quatenex.linemanga.android.adapter.ListTypeItemAdapter;
import jp.quatenex.linemanga.android.adapter.PeriodicTopHomeRecycleAdapterItem;
import jp.quatenex.linemanga.android.adapter.StoreTopListAdapter;
import jp.quatenex.linemanga.android.api.BannerSection;
import jp.quatenex.linemanga.android.api.BookApi;
import jp.quatenex.linemanga.android.api.BookDTOListResponse;
import jp.quatenex.linemanga.android.api.BookDtoSection;
import jp.quatenex.linemanga.android.api.GenreApi;
import jp.quatenex.linemanga.android.api.GenreSection;
import jp.quatenex.linemanga.android.api.Section;
import jp.quatenex.linemanga.android.api.StoreTopResponse;
import jp.quatenex.linemanga.android.api.TagSection;
import jp.quatenex.linemanga.android.api.TopApi;
import jp.quatenex.linemanga.android.data.BannerData;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.data.GenreWord;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.data.Tag;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.ui.CommonBannerPager;
import jp.quatenex.linemanga.android.ui.CustomItemContentsType;
import jp.quatenex.linemanga.android.ui.CustomItemViewClickListener;
import jp.quatenex.linemanga.android.ui.CustomItemViewType;
import jp.quatenex.linemanga.android.ui.NavBarHookRecycleViewScrollListener;
import jp.quatenex.linemanga.android.utils.CheckIntervalBoolean;
import jp.quatenex.linemanga.android.utils.DebugLog;
import jp.quatenex.linemanga.android.utils.LineAnalyticsUtil;
import jp.quatenex.linemanga.android.utils.NotificationListUtil;
import jp.quatenex.linemanga.android.utils.Utils;

import retrofit2.Call;

/**
 * Implements the main activity's scroll-to-top hook and the analytics scroll-event callbacks,
 * which drive scrollToTop, onScrollStart and onScrollEnd.
 */
public class StoreTopFragment extends BaseFadeAnimationInTabFragment implements LineMangaMainActivity.OnShouldScrollToTop, LineAnalyticsUtil.LineAnalyticsScrollEvent {

    /**
     * Cancelled and cleared in onActivityCreated when a load was already requested. A non-null
     * value there also lets a new request start even though loadingRequested is still true.
     */
    Call<BookDTOListResponse> pendingCall;
    /**
     * Set true when the store top request is sent, and false when it succeeds, fails or cannot be
     * built. While it is true and pendingCall is null, onActivityCreated sends no second request.
     */
    boolean loadingRequested;
    private View rootView;
    private ArrayList<BannerData> banners = null;
    private int selectedIndex = -1;
    // RecyclerVIew
    private RecyclerView recyclerView;
    private int tabIndex = 0;
    /**
     * Built once on the first successful bind and then kept. Later binds swap its items list and
     * call notifyDataSetChanged instead of creating a new adapter.
     */
    private StoreTopListAdapter adapter;
    private BookApi bookApi = LineManga.createApi(BookApi.class);
    private TopApi topApi = LineManga.createApi(TopApi.class);
    private ProgressBar progressBar;
    private LinearLayout footerNotification;
    /**
     * Key of the last notification whose bar impression was tracked. A notice with the same key is
     * not tracked again on later resumes.
     */
    private String lastNoticeKey;
    /**
     * Last result passed to bindResult while attached. It outlives the view, so onActivityCreated
     * can rebind without a new request, and getTagPosition reads its tag list.
     */
    private StoreTopResponse.Result result;
    private Handler handler;
    /**
     * Posted 6000 ms after each resume when non-null, and removed again on pause so it does not
     * run while the fragment is paused.
     */
    private Runnable tickRunnable;
    /**
     * Guards banner taps. A new instance is created in every onCreateView, so a recreated view
     * starts with a fresh guard.
     */
    private CheckIntervalBoolean clickGuard;
    private NavBarHookRecycleViewScrollListener scrollListener;

    /**
     * Adapter rows in display order: header, one row per usable section component, footer space,
     * then footer. Each bind replaces it with a new list, and trackVisibleItems indexes it by
     * adapter position, so it must match the rows the adapter shows.
     */
    ArrayList<PeriodicTopHomeRecycleAdapterItem> items = new ArrayList<PeriodicTopHomeRecycleAdapterItem>();
    // CustomItemView用 クリックリスナー作成
    private CustomItemViewClickListener itemClickListener = new CustomItemViewClickListener() {
        @Override
        public final void onItemClick(int position, CustomItemContentsType contentsType, ItemType itemType, Object object, String tagId) {
            // Forwards with a null view, so book clicks made this way always use the plain
            // transition without a shared element.
            onItemViewClick(position, contentsType, itemType, object, tagId, null);
        }

        @Override
        public final void onItemViewClick(int position, CustomItemContentsType contentsType, ItemType itemType, Object object, String tagId, View view) {
            LineAnalyticsUtil.ParamBuilder paramBuilder = new LineAnalyticsUtil.ParamBuilder();
            LineAnalyticsUtil.ParamBuilder screenBuilder = paramBuilder.setScreen("store");
            getStoreTopType().ordinal();
            AppConfig.isFeatureEnabled();
            screenBuilder.setMenu(contentsType.getKey())
                    .setPosition(position);

            // Genre rows open the sales ranking filtered by the clicked genre id. If the object is
            // not a GenreWord, only screen, menu and position are tracked.
            if (contentsType == CustomItemContentsType.STORE_GENRE) {
                if (object instanceof GenreWord) {
                    GenreWord genreWord = (GenreWord) object;
                    showFragment(RankingFragment.newInstance(getString(R.string.sell_ranking), genreWord.id, GenreApi.GenreType.BOOK_RANKING));

                    paramBuilder.setClickTarget("list")
                            .put("genre_id", genreWord.id);
                }
            }
            else {
                // Without an item type or a BookDTO there is no screen to open, so the method
                // returns without sending a click event.
                if (itemType == null) {
                    return;
                }

                if (!(object instanceof BookDTO)) {
                    return;
                }

                BookDTO dto = (BookDTO) object;

                switch (itemType) {
                    case BOOK:
                        Book book = dto.getBook();
                        String bookId = book.id;

                        // View遷移が利用できるか
                        if (view != null && view.findViewById(jp.quatenex.linemanga.android.R.id.image) != null) {
                            View v = view.findViewById(jp.quatenex.linemanga.android.R.id.image);
                            showFragmentWithView(BookDetailFragment.newInstance(book.id, v), v);
                        } else {
                            showFragment(BookDetailFragment.newInstance(book.id));
                        }


                        paramBuilder.setClickTarget("book")
                                .setBookId(bookId);
                        break;
                    case PRODUCT:
                        Product product = dto.getProduct();
                        showFragment(BookListFragment.newProductInstance(product));

                        paramBuilder.setClickTarget("product")
                                .setProductId(product.id);
                        break;
                    // Item types other than BOOK and PRODUCT neither navigate nor track.
                    default:
                        return;
                }

                // When a tag id is supplied, its order is the tag's index in the cached result's
                // tag list, or 0 when the tag is not found.
                if (!TextUtils.isEmpty(tagId)) {
                    paramBuilder.setTagId(tagId)
                            .setOrder(getTagPosition(tagId));
                }
            }
            LineAnalyticsUtil.trackClick(paramBuilder.params);
        }

        @Override
        public final void onBannerClick(int position, CommonBannerPager.BannerItemType bannerItemType, BannerData data) {
            // A null banner is ignored entirely.
            if (data == null)
                return;

            // When checkInterval() returns true, the tap is dropped and lastCheckTime is restamped
            // to now, so each dropped tap restarts the guard's timing.
            if (clickGuard.checkInterval()) {
                clickGuard.lastCheckTime = System.currentTimeMillis();
                return;
            }

            // The URL is opened before the event is tracked. If opening throws, no click event is
            // sent.
            Utils.openUrlWithTitle(getActivity(), data.link, data.title);

            LineAnalyticsUtil.ParamBuilder paramBuilder = new LineAnalyticsUtil.ParamBuilder().setScreen("store");
            getStoreTopType().ordinal();
            AppConfig.isFeatureEnabled();

            LineAnalyticsUtil.trackClick(paramBuilder.setUri(data.link)
                    .setMenu(bannerItemType.bannerName)
                    .setClickTarget("tag")
                    .setPosition(position).params);
        }


        // Not acted on here; book taps arrive through onItemViewClick instead.
        @Override
        public void onBookClick(Book book) {

        }

        // Not acted on here; image taps are routed through onItemViewClick with the row view.
        @Override
        public void onBookImageClick(Book book, ImageView view) {

        }

        @Override
        public final void onContentsClick(CustomItemContentsType contentsType, String id, String name, ItemType itemType) {
            // A null contents type ends the call with no navigation and no tracking.
            if (contentsType == null)
                return;

            StoreTopType type = getStoreTopType();
            String gender = null;
            // Maps each store variant to the filter string that RankingFragment receives as its
            // second argument. For example, BOOK_MALE passes "gender:1".
            switch (type) {
                case BOOK_ALL :
                    gender = "all";
                    break;
                case BOOK_MALE :
                    gender = "gender:1";
                    break;
                case BOOK_FEMALE:
                    gender = "gender:2";
                    break;
            }

            LineAnalyticsUtil.ParamBuilder paramBuilder = new LineAnalyticsUtil.ParamBuilder();
            LineAnalyticsUtil.ParamBuilder screenBuilder = paramBuilder.setScreen("store");
            type.ordinal();
            AppConfig.isFeatureEnabled();
            screenBuilder.setMenu(contentsType.getKey())
                    .setClickTarget("list");

            // Each case navigates first, then falls through to the single trackClick at the end.
            // STORE_BOOK_NEW instead tracks and returns inside its nested switch, so it is not
            // reported twice.
            switch (contentsType) {
                case STORE_BOOK_NEW:
                    switch (getStoreTopType()) {
                        case BOOK_ALL:
                        case BOOK_FEMALE:
                        case BOOK_MALE:
                            showFragment(RankingFragment.newInstance(getString(R.string.new_book), gender, GenreApi.GenreType.BOOK_NEW));
                            LineAnalyticsUtil.trackClick(paramBuilder.params);
                            return;
                        default:
                            LineAnalyticsUtil.trackClick(paramBuilder.params);
                            return;
                    }
                case STORE_BOOK_RANKING:
                    showFragment(RankingFragment.newInstance(getString(R.string.sell_ranking), gender, GenreApi.GenreType.BOOK_RANKING));
                    break;
                case STORE_BOOK_NEW_FREE:
                    showFragment(RankingFragment.newInstance(getString(R.string.free_book_new), gender, GenreApi.GenreType.FREE_BOOK_NEW));
                    break;
                case STORE_CUSTOM_TAG:
                    // The fragment's arguments may be null. In that case a new Bundle is created
                    // before adding TAG_TYPE, and setArguments stores it back so the tag list sees
                    // the store-specific list type.
                    TagListFragment fragment = TagListFragment.newInstanceForItemType(id, name, itemType);

                    Bundle bundle = fragment.getArguments();
                    if (bundle == null) {
                        bundle = new Bundle();
                    }
                    bundle.putString("TAG_TYPE", ListTypeItemAdapter.ListType.CUSTOM_TAG_STORE.name());
                    fragment.setArguments(bundle);
                    showFragment(fragment);

                    paramBuilder.setTagId(id)
                            .setOrder(getTagPosition(id));

                    break;
                // Any other contents type, including STORE_GENRE, only sends the list click event
                // without navigating.
                default:
                    break;
            }
            LineAnalyticsUtil.trackClick(paramBuilder.params);
        }


    };
    /**
     * Throttles impression tracking with a 1000 ms interval. onScrollStart restamps it, and
     * onScrollEnd consults it before reporting.
     */
    private CheckIntervalBoolean scrollCheckInterval = new CheckIntervalBoolean(1000L);
    /**
     * Impression objects already sent for the current load. They are compared with contains, and
     * the list is cleared in onActivityCreated whenever a new request starts, so new content is
     * reported afresh.
     */
    private List<LineAnalyticsUtil.LAEventObject> reportedEvents = new ArrayList<LineAnalyticsUtil.LAEventObject>();


    /**
     * The store variant travels in the arguments under "store_top_type". An instance created
     * without this factory has no arguments, so getStoreTopType would throw a
     * NullPointerException.
     */
    public static StoreTopFragment newInstance(StoreTopType type) {
        StoreTopFragment fragment = new StoreTopFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("store_top_type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    private StoreTopType getStoreTopType() {
        // Every lifecycle step and click handler calls this, so the arguments bundle must stay in
        // place for the fragment's whole life.
        return (StoreTopType) getArguments().getSerializable("store_top_type");
    }

    // ////////////////////////////////////////////////////////////////////////
    // ライフサイクルメソッド
    // ////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugLog.log();

        rootView = inflater.inflate(R.layout.store_top, container, false);

        // All three variants hide the layout's header view.
        switch (getStoreTopType()) {
            case BOOK_ALL :
            case BOOK_MALE :
            case BOOK_FEMALE :
                rootView.findViewById(jp.quatenex.linemanga.android.R.id.header).setVisibility(View.GONE);
                break;
        }

        clickGuard = new CheckIntervalBoolean();

        // 初期化
        recyclerView = (RecyclerView) rootView.findViewById(jp.quatenex.linemanga.android.R.id.list);

        // Returning false from requestChildRectangleOnScreen stops RecyclerView from scrolling by
        // itself when a child, for example a newly focused one, asks to be brought into view. The
        // list moves only through user scrolls and scrollToTop.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity()) {
            @Override
            public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate) {
                return false;
            }
        };

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // True for all three current variants. It is final so the anonymous scroll listener below
        // can capture it.
        final boolean isBookTab = StoreTopType.BOOK_ALL.equals(getStoreTopType()) || StoreTopType.BOOK_MALE.equals(getStoreTopType()) || StoreTopType.BOOK_FEMALE.equals(getStoreTopType());


        scrollListener = new NavBarHookRecycleViewScrollListener(1) {
            @Override
            public void onTopReached() {
                if (isBookTab) {
                    checkMangaTabParent();
                }
            }

            @Override
            public void onBottomReached() {
                if (isBookTab) {
                    if (getParentFragment().getParentFragment() instanceof BaseMangaTabFragment) {
                        getParentFragment().getParentFragment();
                    }
                }
            }


        };
        // Routes scroll start and end back to this fragment, where they restamp and check the
        // impression throttle.
        scrollListener.scrollEvent = this;

        recyclerView.addOnScrollListener(scrollListener);

        progressBar = (ProgressBar) rootView.findViewById(jp.quatenex.linemanga.android.R.id.progress);
        footerNotification = (LinearLayout) rootView.findViewById(jp.quatenex.linemanga.android.R.id.footer_notification);


        // Registers this fragment as the target of the activity's scroll-to-top request, so
        // scrollToTop moves this list back to row 0.
        if (getActivity() instanceof LineMangaMainActivity) {
            ((LineMangaMainActivity) getActivity()).scrollToTopListener = this;
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        DebugLog.log();

        // Created on the main thread, so callbacks posted to it run on the UI thread.
        handler = new Handler();

        // Three cases are handled here. A cached result is rebound without a network call. If no
        // load was requested, or an earlier call object exists, any old call is cancelled and a
        // new request is sent. Otherwise a request without a call object is in flight, and nothing
        // new is sent.
        if (result != null) {
            bindResult(result);
        } else if (!loadingRequested || pendingCall != null) {
            if (loadingRequested) {
                // This is reached only when pendingCall is non-null. Exceptions from cancel are
                // swallowed and printed only in debug builds.
                try {
                    pendingCall.cancel();
                    pendingCall = null;
                } catch (Exception e) {
                    if (AppConfig.debugEnabled) {
                        e.printStackTrace();
                    }
                }
            }

            loadingRequested = true;
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }

            // Cleared before each request, so items seen in an earlier load are reported again
            // once the new content is shown.
            reportedEvents.clear();
            Call<StoreTopResponse> call = null;

            // The request parameter follows the variant: BOOK_ALL sends 0, BOOK_MALE sends 1 and
            // BOOK_FEMALE sends 2.
            switch (getStoreTopType()) {
                case BOOK_ALL:
                    call = topApi.getStoreTop(0);
                    break;
                case BOOK_MALE:
                    call = topApi.getStoreTop(1);
                    break;
                case BOOK_FEMALE:
                    call = topApi.getStoreTop(2);
                    break;
            }

            // A null call here means the variant matched no case above. The spinner is hidden, the
            // flag is reset so a later pass can retry, and the default error is shown.
            if (call == null) {
                hideProgressBar();
                loadingRequested = false;
                Utils.showDefaultError(getActivity());
            } else {
                call.enqueue(new DefaultErrorApiCallback() {
                    @Override
                    public void success(ApiResponse apiResponse) {
                        StoreTopResponse storeTopResponse = (StoreTopResponse) apiResponse;
                        // The default success handling runs first. The spinner and flag are reset
                        // before the attachment check, so a fragment that detached mid-request is
                        // not left marked as loading.
                        super.success(apiResponse);

                        hideProgressBar();
                        loadingRequested = false;

                        // Binding touches views and string resources, so it is skipped when the
                        // fragment is no longer attached. In that case the result is not cached,
                        // and the next onActivityCreated requests again.
                        if (!isAdded() || getActivity() == null) {
                            return;
                        }

                        bindResult(storeTopResponse.getResult());

                    }

                    @Override
                    public void failure(ApiResponse apiResponse) {
                        // After the default failure handling, the flag is cleared so the next
                        // onActivityCreated may request again.
                        super.failure(apiResponse);
                        hideProgressBar();
                        loadingRequested = false;
                    }
                });
            }

        }

        // Posted to the list's message queue, so the scroll position is checked after the list has
        // had a chance to lay out its rows, rather than before any row exists.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                scrollListener.checkScrollPosition(recyclerView);
            }
        });
    }


    @Override
    public void onPause() {
        super.onPause();
        // Stops the pending tick so it does not fire while paused. onScrollEnd then reports
        // whatever is visible, subject to the 1000 ms throttle.
        if (handler != null) {
            handler.removeCallbacks(tickRunnable);
        }
        onScrollEnd();
    }

    @Override
    public void onResume() {
        super.onResume();

        DebugLog.log();
        // Restarts the tick 6000 ms after resume, but only once both the handler and the runnable
        // exist.
        if (handler != null && tickRunnable != null) {
            handler.postDelayed(tickRunnable, 6000);
        }

        onLoadingFinished();


        // Screen view parameter. Each variant maps to its own tab label, and "all" is the starting
        // value.
        String tab = "all";
        StoreTopType type = getStoreTopType();
        switch (type) {
            case BOOK_ALL:
                tab = "all";
                break;
            case BOOK_MALE:
                tab = "male";
                break;
            case BOOK_FEMALE:
                tab = "female";
                break;
        }

        Map<String, String> values = new HashMap<String, String>();
        values.put("tab", tab);
        LineAnalyticsUtil.trackScreenWithParams("store", values);

        if (getActivity() instanceof LineMangaMainActivity) {
            // The notification bar is bound right away, then rebound when the unread check reports
            // unread items.
            NotificationListUtil.bindNotificationBar(footerNotification, (LineMangaMainActivity) getActivity(), "store");

            ((LineMangaMainActivity) getActivity()).checkUnreadNotification(new LineMangaBaseTabActivity.FetchNotificationUnreadNewestListener() {
                @Override
                public void onUnreadChecked(boolean unread) {
                    // The check completes asynchronously, so a fragment that has since detached
                    // ignores the result.
                    if (getActivity() == null || !isAdded())
                        return;

                    if (unread) {
                        NotificationListUtil.bindNotificationBar(footerNotification, (LineMangaMainActivity) getActivity(), "store");
                    }

                    // The notice-bar impression is sent only when the latest notification has a
                    // key that differs from lastNoticeKey. This stops a repeated resume with the
                    // same notice from being tracked twice.
                    if (((LineMangaMainActivity) getActivity()).latestNotification != null && ((LineMangaMainActivity) getActivity()).latestNotification.getKey() != null && !((LineMangaMainActivity) getActivity()).latestNotification.getKey().equals(lastNoticeKey)) {
                        lastNoticeKey = ((LineMangaMainActivity) getActivity()).latestNotification.getKey();

                        LineAnalyticsUtil.ParamBuilder paramBuilder = new LineAnalyticsUtil.ParamBuilder();
                        paramBuilder.setScreen("store").setMenu("notice_bar");
                        LineAnalyticsUtil.trackImpression(paramBuilder.params);
                    }

                }
            });
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onStop() {
        super.onStop();

        checkMangaTabParent();
        if (scrollListener != null) {
            // Resets the scroll listener's state when the fragment stops, so a later start does
            // not carry over the previous top or bottom state.
            scrollListener.reset();
        }
    }

    /**
     * Rebuilds the row list from a response result. It does nothing when the result is null or the
     * fragment is detached, and in that case the result is not cached either. If the result has no
     * sections, items becomes an empty list and the method returns before touching the adapter, so
     * trackVisibleItems reports nothing.
     */
    private void bindResult(StoreTopResponse.Result result) {
        if (result != null && isAdded() && getActivity() != null) {
            this.result = result;
            items = new ArrayList<PeriodicTopHomeRecycleAdapterItem>();
            List<Section> sections = result.sections;
            if (CollectionUtils.isEmpty(sections)) {
                return;
            }


            // ヘッダーダミーデータ
            PeriodicTopHomeRecycleAdapterItem dummyData = new PeriodicTopHomeRecycleAdapterItem();
            dummyData.viewType = CustomItemViewType.HEADER;
            items.add(dummyData);

            // Sections are matched by id, and also by their expected class. Null sections, unknown
            // ids and sections of the wrong class produce no rows.
            for (Section section : sections) {
                if (section == null)
                    continue;

                String sectionId = section.getSectionId();
                // Top banners become one row per component that has at least one banner. These
                // rows have no title, so trackVisibleItems labels them "banner".
                if ("store_top_banners".equals(sectionId)) {
                    if (section instanceof BannerSection) {
                        BannerSection bannerSection = (BannerSection) section;
                        if (!CollectionUtils.isEmpty(bannerSection.getComponents())) {
                            for (BannerSection.Component component : bannerSection.getComponents()) {
                                if (!CollectionUtils.isEmpty(component.getBanners())) {
                                    PeriodicTopHomeRecycleAdapterItem data = new PeriodicTopHomeRecycleAdapterItem();
                                    data.viewType = CustomItemViewType.BANNER_STORE_TOP;
                                    data.contents = component.getBanners();
                                    data.clickListener = itemClickListener;
                                    items.add(data);
                                }
                            }
                        }
                    }
                }
                // 図書サジェストシーケンス
                else if ("book_recent_list".equals(sectionId)) {
                    if (section instanceof BookDtoSection) {
                        BookDtoSection bookDtoSection = (BookDtoSection) section;
                        if (!CollectionUtils.isEmpty(bookDtoSection.getComponents())) {
                            for (BookDtoSection.Component component : bookDtoSection.getComponents()) {
                                if (!CollectionUtils.isEmpty(component.getBookDTOs())) {
                                    // Each book row is capped at 9 entries. For example, 12 DTOs
                                    // become a new list of the first 9 (indices 0 to 8), while 9
                                    // or fewer are copied whole. The copy is a list of Object, as
                                    // the adapter rows expect.
                                    ArrayList<Object> list = new ArrayList<Object>(component.getBookDTOs());
                                    if (component.getBookDTOs().size() > 9) {
                                        list = new ArrayList<Object>(component.getBookDTOs().subList(0, 9));
                                    }

                                    PeriodicTopHomeRecycleAdapterItem data = new PeriodicTopHomeRecycleAdapterItem();
                                    data.viewType = CustomItemViewType.CUSTOM_ITEM_VERTICAL;
                                    data.contentsType = CustomItemContentsType.STORE_BOOK_NEW;
                                    data.contents = list;
                                    data.clickListener = itemClickListener;
                                    data.title = getString(R.string.new_book);
                                    items.add(data);
                                }
                            }

                        }
                    }
                }
                // 図書ランキングサジェストシーケンス
                else if ("book_ranking".equals(sectionId)) {
                    if (section instanceof BookDtoSection) {
                        BookDtoSection bookDtoSection = (BookDtoSection) section;
                        if (!CollectionUtils.isEmpty(bookDtoSection.getComponents())) {
                            for (BookDtoSection.Component component : bookDtoSection.getComponents()) {
                                if (!CollectionUtils.isEmpty(component.getBookDTOs())) {
                                    ArrayList<Object> list = new ArrayList<Object>(component.getBookDTOs());
                                    if (component.getBookDTOs().size() > 9) {
                                        list = new ArrayList<Object>(component.getBookDTOs().subList(0, 9));
                                    }

                                    PeriodicTopHomeRecycleAdapterItem data = new PeriodicTopHomeRecycleAdapterItem();
                                    // Same cap of 9 as the new-book row, but shown with the
                                    // ranking view type and linked to the sales ranking screen.
                                    data.viewType = CustomItemViewType.CUSTOM_ITEM_VERTICAL_RANKING;
                                    data.contents = list;
                                    data.clickListener = itemClickListener;
                                    data.contentsType = CustomItemContentsType.STORE_BOOK_RANKING;
                                    data.title = getString(R.string.sell_ranking);
                                    items.add(data);
                                }
                            }

                        }
                    }
                }
                // ジャンルサジェストシーケンス
                else if ("genre_list".equals(sectionId)) {
                    // Genre rows pass the component's genre list through uncapped and uncopied,
                    // one row per non-empty component.
                    if (section instanceof GenreSection) {
                        GenreSection genreSection = (GenreSection) section;
                        if (!CollectionUtils.isEmpty(genreSection.getComponents())) {
                            for (GenreSection.Component component : genreSection.getComponents()) {
                                if (!CollectionUtils.isEmpty(component.getGenreWords())) {
                                    PeriodicTopHomeRecycleAdapterItem data = new PeriodicTopHomeRecycleAdapterItem();
                                    data.viewType = CustomItemViewType.GENRE;
                                    data.contentsType = CustomItemContentsType.STORE_GENRE;
                                    data.contents = component.getGenreWords();
                                    data.clickListener = itemClickListener;
                                    data.title = getString(R.string.genre);
                                    items.add(data);
                                }
                            }

                        }
                    }
                }
                // イベントバナーシーケンス
                else if ("store_event_banners".equals(sectionId)) {
                    if (section instanceof BannerSection) {
                        BannerSection bannerSection = (BannerSection) section;
                        if (!CollectionUtils.isEmpty(bannerSection.getComponents())) {
                            for (BannerSection.Component component : bannerSection.getComponents()) {
                                // Unlike the top banners, event banner components are not checked
                                // for an empty banner list, so each component yields a row. Every
                                // row gets the campaign title.
                                PeriodicTopHomeRecycleAdapterItem data = new PeriodicTopHomeRecycleAdapterItem();
                                data.viewType = CustomItemViewType.BANNER_HOME_EVENT;
                                data.contents = component.getBanners();
                                data.clickListener = itemClickListener;
                                data.title = getString(R.string.campaign_contents);
                                items.add(data);
                            }
                        }
                    }
                }
                // 図書サジェストシーケンス
                else if ("campaign_book_recent_list".equals(sectionId)) {
                    // Same 9-entry cap as above. The rows are linked to the free new-book ranking
                    // through STORE_BOOK_NEW_FREE.
                    if (section instanceof BookDtoSection) {
                        BookDtoSection bookDtoSection = (BookDtoSection) section;
                        if (!CollectionUtils.isEmpty(bookDtoSection.getComponents())) {
                            for (BookDtoSection.Component component : bookDtoSection.getComponents()) {
                                if (!CollectionUtils.isEmpty(component.getBookDTOs())) {
                                    ArrayList<Object> list = new ArrayList<Object>(component.getBookDTOs());
                                    if (component.getBookDTOs().size() > 9) {
                                        list = new ArrayList<Object>(component.getBookDTOs().subList(0, 9));
                                    }

                                    PeriodicTopHomeRecycleAdapterItem data = new PeriodicTopHomeRecycleAdapterItem();
                                    data.viewType = CustomItemViewType.CUSTOM_ITEM_VERTICAL;
                                    data.contentsType = CustomItemContentsType.STORE_BOOK_NEW_FREE;
                                    data.contents = list;
                                    data.clickListener = itemClickListener;
                                    data.title = getString(R.string.free_book_new);
                                    items.add(data);
                                }
                            }

                        }
                    }
                }
                else if ("tags".equals(sectionId)) {
                    if (section instanceof TagSection) {
                        TagSection tagSection = (TagSection) section;
                        if (!CollectionUtils.isEmpty(tagSection.getComponents())) {
                            for (TagSection.Component component : tagSection.getComponents()) {
                                // Null components and components without items are skipped. Items
                                // are capped at 9, just like the book rows.
                                if (component == null || CollectionUtils.isEmpty(component.getItems())) {
                                    continue;
                                }

                                ArrayList<Object> list = new ArrayList<Object>(component.getItems());
                                if (component.getItems().size() > 9) {
                                    list = new ArrayList<Object>(component.getItems().subList(0, 9));
                                }

                                PeriodicTopHomeRecycleAdapterItem data = new PeriodicTopHomeRecycleAdapterItem();
                                data.viewType = CustomItemViewType.CUSTOM_ITEM_VERTICAL;
                                data.contents = list;
                                data.clickListener = itemClickListener;
                                data.contentsType = CustomItemContentsType.STORE_CUSTOM_TAG;

                                // The tag's name becomes the row title, and its id becomes
                                // additionalId for the tag order in impressions. A component
                                // without a tag yields a row with no title, which
                                // trackVisibleItems skips.
                                if (component.getTag() != null) {
                                    data.title = component.getTag().getName();
                                    data.additionalId = component.getTag().getId();
                                }
                                items.add(data);
                            }
                        }
                    }
                }


            }

            // The two trailing rows are a footer spacer and the footer itself. They have no title,
            // so impression tracking skips them.
            PeriodicTopHomeRecycleAdapterItem dummyFooterSpace = new PeriodicTopHomeRecycleAdapterItem();
            dummyFooterSpace.viewType = CustomItemViewType.FOOTER_SPACE;
            items.add(dummyFooterSpace);

            PeriodicTopHomeRecycleAdapterItem dummyFooter = new PeriodicTopHomeRecycleAdapterItem();
            dummyFooter.viewType = CustomItemViewType.FOOTER;
            items.add(dummyFooter);

            // The first bind creates the adapter with this list. A later bind, or a recreated view
            // that already has the cached adapter, either attaches it or swaps in the new list and
            // refreshes.
            if (adapter == null) {
                adapter = new StoreTopListAdapter(getActivity(), items);
            }
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(adapter);
            } else {
                adapter.items = items;
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Returns the index of the tag whose id matches, searching the cached result's tags in order.
     * For tags [a, b, c] and id "c", it returns 2. It returns 0 for an empty id, no cached result,
     * no tags or no match, so "first tag" and "not found" give the same value.
     */
    private int getTagPosition(final String id) {
        if (TextUtils.isEmpty(id) || result == null || CollectionUtils.isEmpty(result.getTags())) {
            return 0;
        }

        for (int i = 0; i <= result.getTags().size() - 1; i++) {
            Tag tag = result.getTags().get(i);
            if (id.equals(tag.getId())) {
                return i;
            }
        }

        return 0;
    }

    // ////////////////////////////////////////////////////////////////////////
    // 内部メソッド
    // ////////////////////////////////////////////////////////////////////////


    public enum StoreTopType {
        BOOK_ALL,
        BOOK_MALE,
        BOOK_FEMALE
    }


    public final void checkMangaTabParent() {
        if (getParentFragment().getParentFragment() instanceof BaseMangaTabFragment) {
            getParentFragment().getParentFragment();
        }
    }

    /**
     * progressBar is null until onCreateView runs, so callbacks that arrive earlier leave it
     * alone.
     */
    final void hideProgressBar() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing before onCreateView has assigned the list.
     */
    @Override
    public final void scrollToTop() {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * Called by the scroll listener and from onPause. It reports only when checkInterval() returns
     * false, and onScrollStart restamps that check.
     */
    @Override
    public final void onScrollEnd() {

        if (scrollCheckInterval.checkInterval()) {
            return;
        }

        trackVisibleItems();
    }

    @Override
    public final void onScrollStart() {
        // Restamping here ties the impression throttle to the start of the latest scroll gesture.
        scrollCheckInterval.lastCheckTime = System.currentTimeMillis();
    }

    /**
     * Sends one impression per visible row, listing the row's on-screen entries that are not
     * already in reportedEvents. It returns early until the list, adapter and rows exist.
     */
    private void trackVisibleItems() {
        if (recyclerView == null || recyclerView.getLayoutManager() == null || adapter == null || CollectionUtils.isEmpty(items)) {
            return;
        }

        // Only fully visible rows count. When none exist, both calls return
        // RecyclerView.NO_POSITION (-1), and the loop runs once and skips it.
        int first = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        int last = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();


        for (int position = first ; position <= last ; position++) {
            if (position < 0)
                continue;

            // Positions past the end of items stop the whole scan. Later positions would be out of
            // range as well.
            if (position >= items.size())
                return;
            PeriodicTopHomeRecycleAdapterItem item = items.get(position);
            if (item == null)
                continue;

            LineAnalyticsUtil.ItemListBuilder builder = new LineAnalyticsUtil.ItemListBuilder();

            // The row title is the adapter's lookup key. Untitled banner rows fall back to
            // "banner", and any other untitled row is skipped.
            String menuKey = item.title;
            if ( TextUtils.isEmpty(menuKey) && (item.viewType == CustomItemViewType.BANNER_STORE_TOP || item.viewType == CustomItemViewType.BANNER_HOME_EVENT)) {
                menuKey = "banner";
            }

            if (TextUtils.isEmpty(menuKey))
                continue;

            // The analytics menu id comes from the contents type's key. Banner rows without one
            // use the banner pager's name for their kind, and rows still without an id are
            // skipped.
            String customId = null;
            if (item.contentsType != null) {
                customId = item.contentsType.getKey();
            }

            if (TextUtils.isEmpty(customId)) {
                if (item.viewType == CustomItemViewType.BANNER_STORE_TOP) {
                    customId = CommonBannerPager.BannerItemType.STORE_TOP.bannerName;
                }

                if (item.viewType == CustomItemViewType.BANNER_HOME_EVENT) {
                    customId = CommonBannerPager.BannerItemType.HOME_EVENT.bannerName;
                }
            }

            if (TextUtils.isEmpty(customId) )
                continue;

            // The adapter reports which page the row's horizontal pager is on, keyed by the same
            // title.
            int currentPageItem = adapter.getPagerPosition(menuKey);

            // Entries per page: 1 for banners, 5 on tablets and 3 otherwise. On a phone, page 2
            // covers indices 6 to 8, cut to contents.size(), so a row of 7 items reports only
            // index 6.
            int viewVisibleItem = 0;
            switch (item.viewType) {
                case BANNER_STORE_TOP:
                case BANNER_HOME_EVENT:
                    viewVisibleItem = 1;
                    break;
                default:
                    if (Utils.isTablet(getActivity())) {
                        viewVisibleItem = 5;
                    } else {
                        viewVisibleItem = 3;
                    }
            }

            if (item.contents instanceof List) {
                List contents = (List)item.contents;
                for (int i = currentPageItem * viewVisibleItem ; i < Math.min(currentPageItem * viewVisibleItem + viewVisibleItem, contents.size()); i++) {

                    // Each entry becomes an event with the row's menu id and its index in the row.
                    // Banners send their link, BOOK or PRODUCT DTOs send their id, and genres send
                    // their id. Any other entry keeps no key or value.
                    LineAnalyticsUtil.LAEventObject object = new LineAnalyticsUtil.LAEventObject();
                    object.id = customId;
                    object.position = i;

                    Object obj = contents.get(i);
                    if (obj instanceof  BannerData) {
                        object.key = "uri";
                        object.value = ((BannerData) obj).link;
                    } else if (obj instanceof BookDTO) {
                        BookDTO dto = (BookDTO) obj;
                        if (dto.getType() == ItemType.BOOK) {
                            object.key = "book_id";
                            object.value = dto.id;
                        } else if (dto.getType() == ItemType.PRODUCT) {
                            object.key = "product_id";
                            object.value = dto.id;
                        }
                    } else if (obj instanceof GenreWord) {
                        object.key = "genre_id";
                        object.value = ((GenreWord) obj).id;
                    }

                    // Entries already reported since the last request started are not sent again.
                    // The check relies on contains, and so on LAEventObject equality.
                    if (!reportedEvents.contains(object)) {
                        reportedEvents.add(object);
                        builder.addEventItem(object);
                    }
                }
            }

            // A row with no new entries sends no impression.
            if (CollectionUtils.isEmpty(builder.items)) {
                continue;
            }

            LineAnalyticsUtil.ParamBuilder paramBuilder = new LineAnalyticsUtil.ParamBuilder();
            LineAnalyticsUtil.ParamBuilder menuBuilder = paramBuilder.setScreen("store")
                    .setMenu(customId);
            getStoreTopType().ordinal();
            AppConfig.isFeatureEnabled();
            menuBuilder.setItemList(builder.toString());

            // Tag rows add their tag id and its index in the cached tag list, so the impression
            // can be tied to one tag section.
            if (!TextUtils.isEmpty(item.additionalId)) {
                paramBuilder.setTagId(item.additionalId)
                        .setOrder(getTagPosition(item.additionalId));
            }

            LineAnalyticsUtil.trackImpression(paramBuilder.params);
        }
    }

}
