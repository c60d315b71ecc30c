/*
 * Builds the free periodic top screen: a RecyclerView of rows made from the sections of a top
 * response plus the user's visit history, with ads, click navigation and analytics.
 * onActivityCreated fetches the top response, or reuses the cached topResult, and showTop turns
 * its sections into FreeTopItem rows for FreeTopRecycleAdapter. loadVisitHistory then fetches
 * history and calls showTop again with isStart true, which also starts ad loading through the
 * grandparent FreeTabFragment. Row clicks come back through the CustomItemViewClickListener
 * methods, which open books or list screens and send click events. Scroll start and end callbacks
 * drive impression logging, and sentEvents keeps an event from being sent twice until a fresh top
 * load clears it.
 */
package jp.quatenex.linemanga.android.fragment;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.linebd.lbdmanga.R;
import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.LineMangaBaseTabActivity;
import jp.quatenex.linemanga.android.LineMangaMainActivity;
import jp.quatenex.linemanga.android.adapter.FreeTopRecycleAdapter;
import jp.quatenex.linemanga.android.api.BannerSection;
import jp.quatenex.linemanga.android.api.BookDtoSection;
import jp.quatenex.linemanga.android.api.PeriodicApi;
import jp.quatenex.linemanga.android.api.PeriodicBookListResponse;
import jp.quatenex.linemanga.android.api.PeriodicTopResponse;
import jp.quatenex.linemanga.android.api.Section;
import jp.quatenex.linemanga.android.api.TagSection;
import jp.quatenex.linemanga.android.api.TodayUpdateSection;
import jp.quatenex.linemanga.android.data.BannerData;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.data.Tag;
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
import jp.quatenex.linemanga.android.utils.DateUtil;
import jp.quatenex.linemanga.android.utils.LapUtil;
import jp.quatenex.linemanga.android.utils.LineAdvertiseHelper;
import jp.quatenex.linemanga.android.utils.LineAnalyticsUtil;
import jp.quatenex.linemanga.android.utils.NotificationListUtil;
import jp.quatenex.linemanga.android.utils.ParameterUtil;
import jp.quatenex.linemanga.android.utils.Utils;

/**
 * The fragment is the click listener for its rows, the scroll-event target of its scroll listener
 * and the scroll-to-top target of the main activity, so all of those callbacks land in the methods
 * below.
 */
public class FreeTopFragment extends BaseFadeAnimationInTabFragment implements LineMangaMainActivity.OnShouldScrollToTop, CustomItemViewClickListener, LineAnalyticsUtil.LineAnalyticsScrollEvent {
    /**
     * Caps a week row at all 6 items on tablets and 6 - 1 = 5 on phones; onItemClick also uses it
     * for the default half of a tablet week row.
     */
    private static final int VIEW_MORE_WEEK_MAX = 6;
    /**
     * Caps both new-title rows and tag rows; longer lists are cut to their first 6 items in
     * showTop.
     */
    private static final int VIEW_MORE_NEW_TITLE_MAX = 6;

    private View rootView;
    private RecyclerView recyclerView;
    private View progressView;
    private NavBarHookRecycleViewScrollListener scrollListener;
    private FreeTopRecycleAdapter adapter;

    /**
     * Last loaded visit history. loadVisitHistory refills it in place, and showTop reads it
     * through buildHistoryItem.
     */
    private final ArrayList<BookDTO> visitHistory = new ArrayList<>();
    /**
     * Last top result. Once it is set, onActivityCreated rebuilds from it instead of fetching
     * again, and indexOfTag reads its tag list.
     */
    private PeriodicTopResponse.Result topResult;

    /**
     * Blocks a second top request while one is in flight, and keeps onResume from starting a
     * history load during it.
     */
    private boolean isLoading;
    private boolean isLoadingVisitHistory;

    private PeriodicApi periodicApi = LineManga.createApi(PeriodicApi.class);
    /**
     * Read from the "gender" argument in onActivityCreated and 0 until then; it is passed to the
     * top request and to the list screens opened from onContentsClick.
     */
    private int gender = 0;
    private LinearLayout footerNotification;
    private CheckIntervalBoolean itemClickThrottle = new CheckIntervalBoolean();
    private LineAdvertiseHelper adHelper = new LineAdvertiseHelper();
    /**
     * Rows of the current screen. Each showTop replaces this with a new list, and the click and
     * scroll handlers search it.
     */
    private List<FreeTopRecycleAdapter.FreeTopItem> items = new ArrayList<>();
    /**
     * Set by showTop when an ads section produced the top or bottom ad row, then handed to loadAds
     * together with the rows.
     */
    private boolean lapTopAdded = false;
    private boolean lapBottomAdded = false;
    /**
     * Key of the latest notification already counted, so the notice-bar impression is sent once
     * per new key.
     */
    private String lastNoticeKey;
    /**
     * Impression throttle built with a 1000 ms interval; onScrollStart stamps its time and
     * onScrollEnd checks it.
     */
    private CheckIntervalBoolean scrollThrottle = new CheckIntervalBoolean(1000L);
    /**
     * Impression events already sent. An event is skipped when this list already contains an equal
     * one, and the list is cleared only when a fresh top request starts.
     */
    private List<LineAnalyticsUtil.LAEventObject> sentEvents = new ArrayList();

    /**
     * Stores the gender under the "gender" key; onActivityCreated reads it back from the arguments
     * bundle.
     */
    public static FreeTopFragment newInstance(int gender) {
        FreeTopFragment fragment = new FreeTopFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("gender", gender);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Inflates the layout, sets up the list, its scroll and recycle listeners, and finds the
     * footer notification bar and the spinner; the rows come later from showTop.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.free_top, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(jp.quatenex.linemanga.android.R.id.recycler_view);
        // Because requestChildRectangleOnScreen returns false, the list never scrolls on its own
        // to bring a focused child fully into view.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()) {
            @Override
            public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate) {
                return false;
            }
        });
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // onTopReached notifies the tab parent; the listener's scroll start and end events reach
        // this fragment through scrollEvent.
        scrollListener = new NavBarHookRecycleViewScrollListener(0) {
            @Override
            public void onTopReached() {
                notifyTabParent();
            }

            @Override
            public void onBottomReached() {
                if (getParentFragment().getParentFragment() instanceof BaseMangaTabFragment) {
                    getParentFragment().getParentFragment();
                }
            }
        };
        // Routes scroll start and end to onScrollStart and onScrollEnd, which do the impression
        // logging.
        scrollListener.scrollEvent = this;
        recyclerView.addOnScrollListener(scrollListener);
        // When a small ad row is recycled, both of its ad views are unregistered from adHelper
        // before the RecyclerView reuses the holder for other rows.
        recyclerView.setRecyclerListener(new RecyclerView.RecyclerListener() {
            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                if (holder instanceof FreeTopRecycleAdapter.FreeTopViewHolder) {
                    FreeTopRecycleAdapter.FreeTopViewHolder freeTopViewHolder = (FreeTopRecycleAdapter.FreeTopViewHolder) holder;
                    if (freeTopViewHolder.itemView instanceof SmallAdView) {
                        adHelper.unregisterAdView(((SmallAdView) freeTopViewHolder.itemView).getLineAdViewLeft());
                        adHelper.unregisterAdView(((SmallAdView) freeTopViewHolder.itemView).getLineAdViewRight());
                    }
                }
            }
        });

        footerNotification = (LinearLayout) rootView.findViewById(jp.quatenex.linemanga.android.R.id.footer_notification);
        progressView = rootView.findViewById(jp.quatenex.linemanga.android.R.id.progress);

        // Registers for the main activity's scroll-to-top request, which scrollToTop handles.
        if (getActivity() instanceof LineMangaMainActivity) {
            ((LineMangaMainActivity) getActivity()).scrollToTopListener = this;
        }
        return rootView;
    }

    /**
     * Puts rows on screen. It reuses topResult when present; otherwise it starts the top request,
     * unless a request is already running.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getArguments() != null) {
            gender = getArguments().getInt("gender");
        }
        // A cached result means only the view was rebuilt, so the rows are rebuilt with no
        // request. isStart is false, so no ad loading starts on this path.
        if (topResult != null) {
            showTop(topResult, false);
        } else if (!isLoading) {
            isLoading = true;
            // A fresh load empties sentEvents so that impressions for the new rows are logged
            // again.
            sentEvents.clear();
            if (progressView != null) {
                progressView.setVisibility(View.VISIBLE);
            }
            periodicApi.getTop(gender).enqueue(new DefaultErrorApiCallback() {
                @Override
                public void success(ApiResponse response) {
                    PeriodicTopResponse freeTopResponse = (PeriodicTopResponse) response;
                    super.success(freeTopResponse);
                    FreeTopFragment.this.isLoading = false;
                    if (progressView != null) {
                        progressView.setVisibility(View.GONE);
                    }
                    // Rows are shown first from the top response alone. loadVisitHistory then
                    // rebuilds them with history and starts ad loading.
                    FreeTopFragment.this.showTop(freeTopResponse.getResult(), false);
                    loadVisitHistory();
                }

                @Override
                public void failure(ApiResponse response) {
                    // On failure the spinner is hidden and the flag cleared, but topResult stays
                    // null, so the next onActivityCreated requests again.
                    super.failure(response);
                    FreeTopFragment.this.isLoading = false;
                    if (progressView != null) {
                        progressView.setVisibility(View.GONE);
                    }
                }
            });
        }
        // Posted so that the scroll position is checked after the RecyclerView has laid out its
        // rows.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                scrollListener.checkScrollPosition(recyclerView);
            }
        });
    }

    /**
     * Fetches the first page of visit history. The flag makes overlapping calls, from the top
     * response's success and from onResume, return at once until the current one finishes. On
     * success visitHistory is replaced only when the result's item list is non-null, so a null
     * list keeps the previous history. The rows are then rebuilt with isStart true.
     */
    final void loadVisitHistory() {
        if (isLoadingVisitHistory) {
            return;
        }
        isLoadingVisitHistory = true;
        periodicApi.getPeriodicVisitHistory(ParameterUtil.pageParams(1)).enqueue(new ApiCallback() {
            @Override
            public void success(ApiResponse response) {
                PeriodicBookListResponse periodicBookListResponse = (PeriodicBookListResponse) response;
                super.success(periodicBookListResponse);
                isLoadingVisitHistory = false;
                if (periodicBookListResponse.getResult().getItems() != null) {
                    visitHistory.clear();
                    visitHistory.addAll(periodicBookListResponse.getResult().getItems());
                }
                // Without a top result there is nothing to rebuild; the history waits in
                // visitHistory until the top response's own showTop call picks it up.
                if (topResult != null && isAdded() && getActivity() != null) {
                    showTop(topResult, true);
                }
            }

            @Override
            public void failure(ApiResponse response) {
                super.failure(response);
                // Failure only clears the flag; visitHistory and the rows keep their previous
                // content.
                isLoadingVisitHistory = false;
            }
        });
    }

    /**
     * Rebuilds all rows from result: a header, then rows for each recognised section id in server
     * order, then an optional footer space and a footer. Unknown section ids add nothing, and
     * neither do sections whose class doesn't match their id. The history row appears wherever the
     * server lists periodic_visit_history. The result is stored in topResult before the attachment
     * check, so a call while detached still caches it for the next onActivityCreated.
     */
    private void showTop(PeriodicTopResponse.Result result, boolean isStart) {
        Section section;
        // Ends true only when the last row added came from a card tag, because every other row
        // type sets it back to false.
        boolean fadeAnimationNow = false;
        // Reset here so that only the ads section of this pass decides which ad rows exist.
        lapTopAdded = false;
        lapBottomAdded = false;
        topResult = result;
        if (isAdded() && getActivity() != null) {
            items = new ArrayList();
            List<Section> sections = result.sections;
            // With no sections the method returns early. topResult and the reset flags are kept,
            // but no rows are built and the adapter is not touched.
            if (CollectionUtils.isEmpty(sections)) {
                return;
            }
            FreeTopRecycleAdapter.FreeTopItem header = new FreeTopRecycleAdapter.FreeTopItem();
            header.viewType = CustomItemViewType.HEADER;
            items.add(header);

            boolean isTablet = Utils.isTablet(getActivity());
            // Counts ad rows: the first becomes LAP_TOP and every later one LAP_BOTTOM.
            int addLapCount = 0;

            for (int i = 0; i < sections.size(); ++i) {
                section = sections.get(i);
                if (section != null) {
                    String type = section.getSectionId();
                    if ("periodic_top_banners".equals(type)) {
                        BannerSection component = section instanceof BannerSection ? (BannerSection) section : null;
                        if (component != null && !CollectionUtils.isEmpty(component.getComponents())) {
                            // Each component with banners becomes its own banner row; components
                            // without banners are skipped.
                            for (BannerSection.Component item : component.getComponents()) {
                                if (!CollectionUtils.isEmpty(item.getBanners())) {
                                    FreeTopRecycleAdapter.FreeTopItem item1 = new FreeTopRecycleAdapter.FreeTopItem();
                                    item1.viewType = CustomItemViewType.BANNER_HOME_PERIODIC_RECOMMEND;
                                    item1.data = item.getBanners();
                                    item1.clickListener = this;
                                    items.add(item1);
                                    fadeAnimationNow = false;
                                }
                            }
                        }
                    } else if ("periodic_visit_history".equals(type)) {
                        // buildHistoryItem returns null when history is empty, for example on the
                        // first pass, before loadVisitHistory has returned.
                        FreeTopRecycleAdapter.FreeTopItem item = buildHistoryItem(visitHistory);
                        if (item != null) {
                            items.add(item);
                            fadeAnimationNow = false;
                        }
                    } else if ("today_updates".equals(type)) {
                        TodayUpdateSection todayUpdates = section instanceof TodayUpdateSection ? (TodayUpdateSection) section : null;
                        if (!(todayUpdates == null || CollectionUtils.isEmpty(todayUpdates.getComponents()))) {
                            for (PeriodicTopResponse.Updates updates : todayUpdates.getComponents()) {
                                int maxItems = isTablet ? VIEW_MORE_WEEK_MAX : VIEW_MORE_WEEK_MAX - 1;
                                // A week component becomes a row only with more than 3 items, so a
                                // day with 1 to 3 books is dropped.
                                if (!(updates == null || !CollectionUtils.isNotEmpty(updates.getItems()) || updates.getItems().size() <= 3)) {
                                    FreeTopRecycleAdapter.FreeTopItem item2 = new FreeTopRecycleAdapter.FreeTopItem();
                                    item2.viewType = CustomItemViewType.PERIODIC_WEEK;
                                    item2.contentsType = CustomItemContentsType.PERIODIC_WEEK;

                                    // Weekday label for the title: the week date is parsed with
                                    // the yyyy.MM.dd pattern and turned into day-of-week text. An
                                    // empty or unparseable date leaves an empty label inside the
                                    // title string.
                                    String weekDate = "";
                                    if (!TextUtils.isEmpty(updates.getWeekDate())) {
                                        try {
                                            Date date = new SimpleDateFormat("yyyy.MM.dd", Locale.US).parse(updates.getWeekDate());
                                            Calendar calendar = Calendar.getInstance();
                                            calendar.setTime(date);
                                            weekDate = DateUtil.getDayOfWeekText(DateUtil.toDateInfo(calendar).dayOfWeek);
                                        } catch (Exception e) {
                                            weekDate = "";
                                        }
                                    }

                                    item2.title = getString(R.string.week_day_free_book, weekDate);
                                    // The weekday type is kept as a string in additionalId, the
                                    // same field that tag rows use for their tag id.
                                    item2.additionalId = String.valueOf(updates.getWeekDayType());

                                    // on tablets the items are interleaved so that even ones fill the first row
                                    ArrayList<BookDTO> items1 = new ArrayList();
                                    int i1 = 0;
                                    while (true) {
                                        // Stops at the end of the list or at maxItems, whichever
                                        // comes first.
                                        if (i1 > updates.getItems().size() - 1 || i1 >= maxItems) {
                                            break;
                                        }
                                        if (isTablet) {
                                            // With six items the insertion indexes are 0, 1, 1, 3,
                                            // 2, 5, giving the order a0 a2 a4 a1 a3 a5. The index
                                            // never exceeds the current size, so add never throws.
                                            // onItemClick reverses this mapping.
                                            items1.add(i1 % 2 == 0 ? i1 / 2 : i1, updates.getItems().get(i1));
                                        } else {
                                            items1.add(updates.getItems().get(i1));
                                        }
                                        i1++;
                                    }

                                    item2.data = items1;
                                    item2.clickListener = this;
                                    item2.showAll = true;
                                    item2.showAllText = getString(R.string.periodic_week_show_all);

                                    items.add(item2);
                                    fadeAnimationNow = false;
                                }
                            }
                        }
                    } else if ("periodic_new_titles".equals(type)) {
                        BookDtoSection component = section instanceof BookDtoSection ? (BookDtoSection) section : null;
                        if (!(component == null || CollectionUtils.isEmpty(component.getComponents()))) {
                            for (BookDtoSection.Component item3 : component.getComponents()) {
                                if (!CollectionUtils.isEmpty(item3.getBookDTOs())) {
                                    FreeTopRecycleAdapter.FreeTopItem item2 = new FreeTopRecycleAdapter.FreeTopItem();
                                    item2.viewType = CustomItemViewType.CUSTOM_ITEM_HORIZON;
                                    item2.contentsType = CustomItemContentsType.PERIODIC_NEW;
                                    item2.title = getString(R.string.new_periodic);

                                    // More than 6 books are copied into a new list holding the
                                    // first 6; with 6 or fewer the row uses the component's own
                                    // list.
                                    if (item3.getBookDTOs().size() > VIEW_MORE_NEW_TITLE_MAX) {
                                        item2.data = new ArrayList(item3.getBookDTOs().subList(0, VIEW_MORE_NEW_TITLE_MAX));
                                    } else {
                                        item2.data = item3.getBookDTOs();
                                    }

                                    item2.clickListener = this;
                                    item2.showAll = true;

                                    items.add(item2);
                                    fadeAnimationNow = false;
                                }
                            }
                        }
                    } else if ("ads".equals(type)) {
                        // Ad rows appear only for a logged-in user on a phone. Otherwise the ads
                        // section adds nothing and both lap flags stay false.
                        if (LineManga.getInstance().isLoggedIn() && !isTablet) {
                            FreeTopRecycleAdapter.FreeTopItem item1 = new FreeTopRecycleAdapter.FreeTopItem();
                            item1.viewType = CustomItemViewType.LAP;
                            if (addLapCount == 0) {
                                item1.contentsType = CustomItemContentsType.LAP_TOP;
                                lapTopAdded = true;
                            } else {
                                item1.contentsType = CustomItemContentsType.LAP_BOTTOM;
                                lapBottomAdded = true;
                            }
                            item1.title = getString(R.string.ad);
                            item1.showAll = false;
                            items.add(item1);
                            addLapCount++;
                            fadeAnimationNow = false;
                        }
                    } else if ("periodic_ranking".equals(type)) {
                        BookDtoSection component = section instanceof BookDtoSection ? (BookDtoSection) section : null;
                        if (!(component == null || CollectionUtils.isEmpty(component.getComponents()))) {
                            for (BookDtoSection.Component item : component.getComponents()) {
                                FreeTopRecycleAdapter.FreeTopItem item4 = null;
                                // Ranking rows hold up to 18 books on tablets and 12 on phones.
                                // Like week rows, they need more than 3 books to appear.
                                int maxItems = (Utils.isTablet(getActivity())) ? 18 : 12;
                                if (!CollectionUtils.isEmpty(item.getBookDTOs())) {
                                    if (item.getBookDTOs().size() > 3) {
                                        item4 = new FreeTopRecycleAdapter.FreeTopItem();
                                        item4.viewType = CustomItemViewType.PERIODIC_RANKING;
                                        item4.contentsType = CustomItemContentsType.PERIODIC_RANKING;
                                        item4.title = getString(R.string.ranking);
                                        item4.data = new ArrayList();
                                        if (item.getBookDTOs().size() > maxItems) {
                                            item4.data = new ArrayList(item.getBookDTOs().subList(0, maxItems));
                                        } else {
                                            item4.data = item.getBookDTOs();
                                        }

                                        item4.clickListener = this;
                                        item4.showAll = true;
                                        item4.showAllText = getString(R.string.periodic_ranking_show_all);

                                        items.add(item4);
                                        fadeAnimationNow = false;
                                    }
                                }
                            }
                        }
                    } else if ("tags".equals(type)) {
                        TagSection component = section instanceof TagSection ? (TagSection) section : null;
                        if (!(component == null || CollectionUtils.isEmpty(component.getComponents()))) {
                            for (TagSection.Component item : component.getComponents()) {
                                // A tag component needs a tag with an id and at least one item.
                                // The tag id goes into additionalId and the name into secondaryId.
                                if (!(item.getTag() == null || item.getTag().getId() == null || CollectionUtils.isEmpty(item.getItems()))) {
                                    boolean isCardTag;
                                    FreeTopRecycleAdapter.FreeTopItem item2 = new FreeTopRecycleAdapter.FreeTopItem();
                                    item2.title = item.getTag().getName();
                                    // Tag view type 2 selects the card layout with button and
                                    // rating; any other value selects the normal horizontal
                                    // layout.
                                    if (item.getTag().getViewType() == 2) {
                                        isCardTag = true;
                                    } else {
                                        isCardTag = false;
                                    }
                                    item2.viewType = isCardTag ? CustomItemViewType.CUSTOM_ITEM_HORIZON_WITH_BTN_AND_RATING : CustomItemViewType.CUSTOM_ITEM_HORIZON;
                                    item2.contentsType = isCardTag ? CustomItemContentsType.PERIODIC_TAG_CARD : CustomItemContentsType.PERIODIC_TAG_NORMAL;

                                    if (item.getItems().size() > VIEW_MORE_NEW_TITLE_MAX) {
                                        item2.data = new ArrayList(item.getItems().subList(0, VIEW_MORE_NEW_TITLE_MAX));
                                    } else {
                                        item2.data = item.getItems();
                                    }

                                    item2.clickListener = this;
                                    item2.showAll = true;
                                    item2.additionalId = item.getTag().getId();
                                    item2.secondaryId = item.getTag().getName();

                                    items.add(item2);
                                    // a card tag as the last section suppresses the footer space
                                    fadeAnimationNow = isCardTag;
                                }
                            }
                        }
                    }
                }
            }
            // The header already makes the list non-empty here, so a footer always follows. The
            // footer space is left out only when the last row came from a card tag.
            if (items.size() > 0) {
                if (!fadeAnimationNow) {
                    FreeTopRecycleAdapter.FreeTopItem footerSpace = new FreeTopRecycleAdapter.FreeTopItem();
                    footerSpace.viewType = CustomItemViewType.FOOTER_SPACE;
                    items.add(footerSpace);
                }
                FreeTopRecycleAdapter.FreeTopItem footer = new FreeTopRecycleAdapter.FreeTopItem();
                footer.viewType = CustomItemViewType.FOOTER;
                items.add(footer);
            }
            // The adapter is created once and kept across views. A rebuilt RecyclerView has no
            // adapter yet and gets it set; an existing one receives the new rows through setItems.
            if (adapter == null) {
                adapter = new FreeTopRecycleAdapter(getActivity(), items, adHelper);
            }
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(adapter);
            } else {
                adapter.setItems(items);
            }

            // Ads load only on the isStart pass from loadVisitHistory, and only when this fragment
            // sits in a MangaTabRootFragment inside a FreeTabFragment. After 100 ms the top small
            // ad is requested; when it reports loaded, the bottom small ad is requested, each with
            // the adapter, rows and lap flags.
            if (isStart && getParentFragment() instanceof MangaTabRootFragment
                    && getParentFragment().getParentFragment() instanceof FreeTabFragment) {
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((FreeTabFragment) getParentFragment().getParentFragment()).loadAds(LapUtil.LapViewKey.MANGA_FREE_TOP_SMALL, new FreeTabFragment.OnLadLoaded() {
                            @Override
                            public void onLoaded() {
                                ((FreeTabFragment) getParentFragment().getParentFragment()).loadAds(LapUtil.LapViewKey.MANGA_FREE_BOTTOM_SMALL, null, adapter, items, lapTopAdded, lapBottomAdded);
                            }
                        }, adapter, items, lapTopAdded, lapBottomAdded);
                    }
                }, 100L);
            }
            return;
        }
    }

    /**
     * Returns tagId's position in the top result's tag list, which analytics sends as the order.
     * An empty id, no result or no tags give 0, and so does a tag not in the list, so a missing
     * tag and the first tag both report 0.
     */
    private int indexOfTag(String tagId){
        if(TextUtils.isEmpty(tagId) ||
                topResult == null || CollectionUtils.isEmpty(topResult.getTags())){
            return 0;
        }

        for(int index = 0; index <= topResult.getTags().size() - 1; index++){
            if(tagId.equals(topResult.getTags().get(index).getId())){
                return index;
            }
        }

        return 0;
    }

    /**
     * Builds the read-history row, or returns null when CollectionUtils reports the list empty.
     * More than 12 entries are copied as the first 12. With 12 or fewer the row holds the passed
     * list itself, here visitHistory, so a later clear and addAll in loadVisitHistory changes that
     * row's data as well.
     */
    private FreeTopRecycleAdapter.FreeTopItem buildHistoryItem(ArrayList<BookDTO> items) {
        FreeTopRecycleAdapter.FreeTopItem item = null;
        if (CollectionUtils.isNotEmpty(items)) {
            item = new FreeTopRecycleAdapter.FreeTopItem();
            item.viewType = CustomItemViewType.CUSTOM_ITEM_HORIZON;
            item.contentsType = CustomItemContentsType.PERIODIC_LATEST_CHECKED_PERIODIC;
            item.title = getString(R.string.periodic_read_history);

            if (items.size() > 12) {
                item.data = new ArrayList(items.subList(0, 12));
            } else {
                item.data = items;
            }

            item.clickListener = this;
            item.showAll = true;
        }
        return item;
    }

    @Override
    public void onResume() {
        super.onResume();
        notifyTabParent();
        // History is refreshed on every resume unless the top or history request is still running;
        // the history callback rebuilds the rows itself.
        if (!isLoading && !isLoadingVisitHistory) {
            loadVisitHistory();
        }
        LineAnalyticsUtil.ParamBuilder builder = new LineAnalyticsUtil.ParamBuilder();
        AppConfig.isFeatureEnabled();
        LineAnalyticsUtil.trackScreenWithParams("periodic", builder.params);

        if (adHelper != null) {
            adHelper.resumeAds();
        }

        if (getActivity() instanceof LineMangaMainActivity) {
            // The bar is bound immediately, then bound again if the unread check finds unread
            // notices.
            NotificationListUtil.bindNotificationBar(footerNotification, (LineMangaMainActivity) getActivity(), "periodic");
            ((LineMangaMainActivity) getActivity()).checkUnreadNotification(new LineMangaBaseTabActivity.FetchNotificationUnreadNewestListener() {
                @Override
                public void onUnreadChecked(boolean hasUnreadNotification) {
                    // The check answers asynchronously, so the fragment may be detached by then.
                    if (getActivity() == null || !isAdded()) {
                        return;
                    }
                    if (hasUnreadNotification) {
                        NotificationListUtil.bindNotificationBar(footerNotification, (LineMangaMainActivity) getActivity(), "periodic");
                    }
                    // Counts a notice-bar impression only when the latest notification has a key
                    // that differs from the last one counted.
                    if (((LineMangaMainActivity) getActivity()).latestNotification != null &&
                            ((LineMangaMainActivity) getActivity()).latestNotification.getKey() != null &&
                            !((LineMangaMainActivity) getActivity()).latestNotification.getKey().equals(lastNoticeKey)) {
                        lastNoticeKey = ((LineMangaMainActivity) getActivity()).latestNotification.getKey();
                        LineAnalyticsUtil.ParamBuilder builder = new LineAnalyticsUtil.ParamBuilder();
                        builder.setScreen("periodic")
                                .setMenu("notice_bar");
                        LineAnalyticsUtil.trackImpression(builder.params);
                    }

                }
            });
        }
    }

    @Override
    public void onPause() {
        // Ads are paused here, resumed in onResume and destroyed in onDestroy.
        super.onPause();
        if (adHelper != null) {
            adHelper.pauseAds();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adHelper != null) {
            adHelper.destroyAds();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        notifyTabParent();
        if (scrollListener != null) {
            scrollListener.reset();
        }
    }

    /**
     * View clicks are handled exactly like item clicks; the view argument is not used.
     */
    @Override
    public void onItemViewClick(int groupPosition, CustomItemContentsType type, ItemType itemType, Object data, String tagId, View view) {
        onItemClick(groupPosition, type, itemType, data, tagId);
    }

    @Override
    public void onItemClick(int groupPosition, CustomItemContentsType type, ItemType itemType, Object data, String tagId) {
        // When checkInterval returns true the click is dropped before anything opens or is
        // tracked.
        if (itemClickThrottle.checkInterval()) {
            return;
        }
        // Only BookDTO data opens a book and sends a click event; any other data is ignored.
        if (data instanceof BookDTO) {
            notifyTabParent();
            BookDTO item = (BookDTO) data;
            openBookDto(item);
            LineAnalyticsUtil.ParamBuilder builder = new LineAnalyticsUtil.ParamBuilder();
            int position = groupPosition;
            if (type != null) {
                builder.setMenu(type.getKey());
                if (CustomItemContentsType.PERIODIC_WEEK.equals(type)) {
                    builder.put("is_new", item.isNew ? "1" : "0");
                    // Tablet week rows show even items first, so the displayed position is mapped
                    // back to server order. half is the count of even items, (size + 1) / 2, taken
                    // from the row containing this book, with a default of (6 + 1) / 2 = 3. With 6
                    // items, displayed 0, 1, 2 map to 0, 2, 4, and 3, 4, 5 map to 1, 3, 5.
                    if (Utils.isTablet(getActivity())) {
                        int half = (VIEW_MORE_WEEK_MAX + 1) / 2;
                        for (FreeTopRecycleAdapter.FreeTopItem row : items) {
                            if (CustomItemContentsType.PERIODIC_WEEK.equals(row.contentsType) && row.data instanceof List && ((List) row.data).contains(item)) {
                                half = (((List) row.data).size() + 1) / 2;
                                break;
                            }
                        }
                        position = position < half ? position * 2 : (position - half) * 2 + 1;
                    }
                }
                if(CustomItemContentsType.PERIODIC_TAG_CARD.equals(type)){
                    builder.setType("card");
                }
                if(CustomItemContentsType.PERIODIC_TAG_NORMAL.equals(type)){
                    builder.setType("normal");
                }
            }
            AppConfig.isFeatureEnabled();
            // The product id sent is productId when it is non-empty, else id.
            builder.setScreen("periodic").setClickTarget("periodic").setPosition(position).setProductId(TextUtils.isEmpty(item.productId) ? item.id : item.productId);
            // Clicks from tag rows also send the tag id and its index in the top result's tag
            // list.
            if(tagId != null){
                builder.setTagId(tagId).setOrder(indexOfTag(tagId));
            }
            LineAnalyticsUtil.trackClick(builder.params);
        }
    }

    /**
     * A banner with a productId opens that product as a book; any other banner opens its link as a
     * titled page. In both cases the click is tracked with the banner and group ids plus either
     * the product id or the uri.
     */
    @Override
    public void onBannerClick(int position, CommonBannerPager.BannerItemType bannerType, BannerData banner) {
        if (itemClickThrottle.checkInterval()) {
            return;
        }
        if(banner == null){
            return;
        }

        LineAnalyticsUtil.ParamBuilder builder = new LineAnalyticsUtil.ParamBuilder();
        AppConfig.isFeatureEnabled();
        builder.setScreen("periodic").setClickTarget("periodic").setMenu(bannerType.bannerName).setPosition(position)
                .put("banner_id", banner.bannerId)
                .put("group_id", banner.groupId);
        if(!TextUtils.isEmpty(banner.productId)){
            Product product = new Product();
            product.id = banner.productId;
            openBookDto(BookDTO.getBookDTO(product));
            builder.setProductId(banner.productId);
        }else{
            Utils.openUrlWithTitle(getActivity(), banner.link, banner.title);
            builder.setUri(banner.link);
        }
        LineAnalyticsUtil.trackClick(builder.params);
    }

    /**
     * Handles a row's show-all entry by opening the list screen for the row type. A click event is
     * always sent, even for types with no case and for a tag row with a null id, where nothing
     * opens.
     */
    @Override
    public void onContentsClick(CustomItemContentsType type, String tagId, String tagName, ItemType itemType) {
        if (type == null) {
            return;
        }
        notifyTabParent();
        LineAnalyticsUtil.ParamBuilder builder = new LineAnalyticsUtil.ParamBuilder();
        AppConfig.isFeatureEnabled();
        builder.setScreen("periodic").setMenu(type.getKey()).setClickTarget("list");
        switch (type) {
            case PERIODIC_WEEK:
                showFragment(PeriodicWeekFragment.newInstance(gender));
                break;
            case PERIODIC_NEW:
                // Gender 2 opens the female tab and 1 the male tab; any other value opens all.
                PeriodicNewBookFragment.PeriodicNewBookTabType defaultTabType = PeriodicNewBookFragment.PeriodicNewBookTabType.ALL;
                if (gender == 2) {
                    defaultTabType = PeriodicNewBookFragment.PeriodicNewBookTabType.FEMALE;
                }
                if (gender == 1) {
                    defaultTabType = PeriodicNewBookFragment.PeriodicNewBookTabType.MALE;
                }
                showFragment(PeriodicNewBookFragment.newInstance(defaultTabType));
                break;
            case PERIODIC_RANKING:
                showFragment(PeriodicRankingFragment.newInstance(null, gender));
                break;
            case PERIODIC_TAG_CARD:
            case PERIODIC_TAG_NORMAL:
                // Tag rows send the menu custom_tag_periodic in place of the row key, plus the tag
                // id and its order.
                if(tagId != null) {
                    showFragment(PeriodicListFragment.createPeriodicTag(tagId, tagName));
                    builder.setMenu("custom_tag_periodic").setTagId(tagId).setOrder(indexOfTag(tagId));
                }
                break;
            case PERIODIC_LATEST_CHECKED_PERIODIC:
                showFragment(PeriodicListFragment.createReadHistory());
                break;
        }
        LineAnalyticsUtil.trackClick(builder.params);
    }

    @Override
    public void onBookImageClick(Book book, ImageView imageView) {
        onBookClick(book);
    }

    @Override
    public void onBookClick(Book book) {
        openBookDto(BookDTO.getBookDTO(book));
    }

    public void notifyTabParent() {
        if (getParentFragment().getParentFragment() instanceof BaseMangaTabFragment) {
            getParentFragment().getParentFragment();
        }
    }

    @Override
    public void scrollToTop() {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * Stamps the throttle when a scroll starts, so onScrollEnd checks its 1000 ms interval against
     * the start of the scroll.
     */
    @Override
    public void onScrollStart() {
        scrollThrottle.lastCheckTime = System.currentTimeMillis();
    }

    /**
     * Logs impressions for rows fully on screen after a scroll. For each row it works out which
     * page its pager shows and reports only that page's items, skipping events already in
     * sentEvents. On phones, if no week row was among the fully visible rows, a second pass finds
     * a partly visible week row and logs all its items when at most half of it is cut off.
     */
    @Override
    public void onScrollEnd() {
        if (scrollThrottle.checkInterval()) {
            return;
        }
        if (recyclerView == null || recyclerView.getLayoutManager() == null || adapter == null || CollectionUtils.isEmpty(items)) {
            return;
        }
        // Only fully visible rows count in this pass. Negative indexes are skipped, and an index
        // past the adapter's end stops the loop.
        int start = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        int end = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();
        // becomes true once the week section has been handled by the visible range pass
        boolean isImpressed = false;
        for (int index = start; index <= end; ++index) {
            if(index < 0){
                continue;
            }
            if(index >= adapter.getItemCount()){
                break;
            }
            FreeTopRecycleAdapter.FreeTopItem item = adapter.getItem(index);
            if(item == null){
                continue;
            }
            LineAnalyticsUtil.ItemListBuilder itemListBuilder = new LineAnalyticsUtil.ItemListBuilder();
            String tag = item.title;
            // Banner rows have no title, so they use "banner" as their pager key; a row with
            // neither a title nor the banner type is not logged.
            if (TextUtils.isEmpty(tag) && item.viewType == CustomItemViewType.BANNER_HOME_PERIODIC_RECOMMEND) {
                tag = "banner";
            }
            if (!TextUtils.isEmpty(tag)) {
                String menu = ((item.contentsType == null) ? null : item.contentsType.getKey());
                // Banner rows have no contents type, so the menu falls back to the tablet or phone
                // banner name.
                if (TextUtils.isEmpty(menu) && item.viewType == CustomItemViewType.BANNER_HOME_PERIODIC_RECOMMEND) {
                    menu = Utils.isTablet(getActivity()) ? CommonBannerPager.BannerItemType.FREE_TOP_TABLET.bannerName : CommonBannerPager.BannerItemType.FREE_TOP.bannerName;
                }
                if (!TextUtils.isEmpty(menu)) {
                    // The page is looked up by the row title in adapter.pagerPositions. A title with no
                    // entry, or no map at all, means page 0.
                    int page = adapter.pagerPositions != null && adapter.pagerPositions.containsKey(tag) ? adapter.pagerPositions.get(tag).intValue() : 0;
                    // Items per page are 1 for card-tag and banner rows, 6 on tablets or 5 on
                    // phones for week rows, 3 for ranking, and 3 on tablets or 2 on phones for any
                    // other row.
                    int itemPerPage = 3;
                    switch (item.viewType) {
                        case CUSTOM_ITEM_HORIZON_WITH_BTN_AND_RATING:
                        case BANNER_HOME_PERIODIC_RECOMMEND:
                            itemPerPage = 1;
                            break;
                        case PERIODIC_WEEK:
                            isImpressed = true;
                            itemPerPage = 6;
                            if (!Utils.isTablet(getActivity())) {
                                itemPerPage = 5;
                            }
                            break;
                        case PERIODIC_RANKING:
                            break;
                        default:
                            if (!Utils.isTablet(getActivity())) {
                                itemPerPage = 2;
                            }
                            break;
                    }
                    if(item.data instanceof List){
                        List itemList = (List) item.data;
                        // Example: a phone normal row on page 2 has itemPerPage 2, so items 4 and
                        // 5 are logged, or only item 4 if the list has 5 items. A page past the
                        // end logs nothing.
                        int startPosition = page * itemPerPage;
                        for (int itemIndex = page * itemPerPage; itemIndex < Math.min(startPosition + itemPerPage, itemList.size()); ++itemIndex) {
                            LineAnalyticsUtil.LAEventObject eventObject = new LineAnalyticsUtil.LAEventObject();
                            eventObject.id = menu;
                            eventObject.position = itemIndex;
                            Object object = itemList.get(itemIndex);
                            // Banners are keyed by their link, and books by id under book_id or
                            // product_id according to the item type; any other object keeps the
                            // event's default key and value.
                            if (object instanceof BannerData) {
                                eventObject.key = "uri";
                                eventObject.value = ((BannerData) object).link;
                            } else if (object instanceof BookDTO) {
                                BookDTO temp = (BookDTO) object;
                                if(temp.getType() == ItemType.BOOK) {
                                    eventObject.key = "book_id";
                                    eventObject.value = temp.id;
                                }else if(temp.getType() == ItemType.PRODUCT){
                                    eventObject.key = "product_id";
                                    eventObject.value = temp.id;
                                }
                            }
                            if(!sentEvents.contains(eventObject)){
                                sentEvents.add(eventObject);
                                itemListBuilder.addEventItem(eventObject);
                            }
                        }
                    }

                    if(!CollectionUtils.isEmpty(itemListBuilder.items)){
                        LineAnalyticsUtil.ParamBuilder builder = new LineAnalyticsUtil.ParamBuilder();
                        builder.setScreen("periodic").setMenu(menu);
                        AppConfig.isFeatureEnabled();
                        // Banner impressions go under the urilist parameter; other rows use the
                        // item list field.
                        if (item.viewType == CustomItemViewType.BANNER_HOME_PERIODIC_RECOMMEND) {
                            String urilist = itemListBuilder.toString();
                            builder.params.put("urilist", urilist);
                        } else {
                            builder.setItemList(itemListBuilder.toString());
                        }

                        // additionalId holds the tag id on tag rows and the weekday type on week
                        // rows; whichever is present is sent as the tag id with its indexOfTag
                        // order.
                        String tagId = item.additionalId;
                        if(!TextUtils.isEmpty(tagId)){
                            builder.setTagId(tagId).setOrder(indexOfTag(tagId));

                            if(CustomItemContentsType.PERIODIC_TAG_CARD.equals(item.contentsType)){
                                builder.setType("card");
                            }
                            if(CustomItemContentsType.PERIODIC_TAG_NORMAL.equals(item.contentsType)){
                                builder.setType("normal");
                            }
                        }

                        LineAnalyticsUtil.trackImpression(builder.params);
                    }
                }
            }
        }

        // Second pass for phones only, run when no week row was fully visible: partly visible rows
        // are searched for the first week row.
        if(!isImpressed && ! Utils.isTablet(getActivity())){
            start = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            end = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();

            for (int index = start; index <= end && index >= 0 && index < adapter.getItemCount(); ++index) {
                FreeTopRecycleAdapter.FreeTopItem item = adapter.getItem(index);
                if (item != null && CustomItemContentsType.PERIODIC_WEEK.equals(item.contentsType)) {

                    RecyclerView.ViewHolder holder = recyclerView.findViewHolderForLayoutPosition(index);
                    // With no holder for that week row, the method ends without logging.
                    if (holder == null) {
                        return;
                    }
                    final View view = holder.itemView;
                    if (view != null) {
                        isImpressed = true;
                        // Example: with screen height 1920 and scrollY 0, a view from -300 to 100
                        // is cut off above, so offset = 0 - (-300) = 300 of a height of 400, a
                        // ratio of 0.75, and it is not logged. A view from 100 to 500 gives an
                        // offset of 500 - 1920 - 0 = -1420, a negative ratio, and it is logged.
                        int height = Utils.getScreenHeight(getActivity());
                        int scrolly = recyclerView.getScrollY();
                        int viewHeight = view.getBottom() - view.getTop();
                        if (view.getTop() > scrolly + height || view.getBottom() < scrolly) {
                            isImpressed = false;
                        } else {
                            float offset = 0;
                            if (view.getTop() > scrolly) {
                                offset = view.getBottom() - height - scrolly + offset;
                            } else {
                                offset = scrolly - view.getTop() + offset;
                            }
                            isImpressed = offset / viewHeight < 0.5;
                        }
                    }

                    if (isImpressed && view != null) {
                        // showTop built the week row's data as an ArrayList of BookDTO. Every item
                        // is logged, not just one page, each under product_id.
                        ArrayList<BookDTO> itemList = (ArrayList<BookDTO>) item.data;
                        LineAnalyticsUtil.ItemListBuilder itemListBuilder = new LineAnalyticsUtil.ItemListBuilder();
                        for(int itemIndex = 0; itemIndex < itemList.size(); itemIndex++){
                            LineAnalyticsUtil.LAEventObject eventObject = new LineAnalyticsUtil.LAEventObject();
                            eventObject.id = CustomItemContentsType.PERIODIC_WEEK.getKey();
                            eventObject.position = itemIndex;
                            BookDTO temp = itemList.get(itemIndex);
                            eventObject.key = "product_id";
                            eventObject.value = temp.id;

                            if(!sentEvents.contains(eventObject)){
                                sentEvents.add(eventObject);
                                itemListBuilder.addEventItem(eventObject);
                            }
                        }

                        if(!CollectionUtils.isEmpty(itemListBuilder.items)){
                            LineAnalyticsUtil.ParamBuilder builder = new LineAnalyticsUtil.ParamBuilder();
                            builder.setScreen("periodic").setMenu(CustomItemContentsType.PERIODIC_WEEK.getKey());
                            AppConfig.isFeatureEnabled();
                            builder.setItemList(itemListBuilder.toString());
                            LineAnalyticsUtil.trackImpression(builder.params);
                        }

                        // Only the first week row found is checked, whether or not it was logged.
                        return;
                    }
                    return;
                }
            }
        }
    }

}
