/*
 * Builds and runs the indies top screen. onActivityCreated redraws the cached result, or requests
 * one through IndiesApi when none is stored and no request is pending. showResult turns that
 * result into an ordered list of IndiesTopItem sections: banner, first tag, ranking, updates,
 * genres, recent, heating up, the other tags, then footers. It hands that list to
 * IndiesTopRecycleAdapter. Clicks in those sections come back through the
 * CustomItemViewClickListener callbacks, which open follow-up fragments or URLs and send click
 * analytics. Scroll start and end callbacks drive impression analytics for fully visible sections;
 * findTagIndex reads the stored result to report where a tag sits.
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

import java.util.ArrayList;
import java.util.List;

import jp.linebd.lbdmanga.R;
import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.LineMangaBaseTabActivity;
import jp.quatenex.linemanga.android.LineMangaMainActivity;
import jp.quatenex.linemanga.android.adapter.IndiesTopRecycleAdapter;
import jp.quatenex.linemanga.android.api.IndiesApi;
import jp.quatenex.linemanga.android.data.BannerData;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.data.GenreWord;
import jp.quatenex.linemanga.android.data.IndiesTopResult;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.data.Tag;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;
import jp.quatenex.linemanga.android.ui.CommonBannerPager;
import jp.quatenex.linemanga.android.ui.CustomItemContentsType;
import jp.quatenex.linemanga.android.ui.CustomItemViewClickListener;
import jp.quatenex.linemanga.android.ui.CustomItemViewType;
import jp.quatenex.linemanga.android.ui.NavBarHookRecycleViewScrollListener;
import jp.quatenex.linemanga.android.utils.CheckIntervalBoolean;
import jp.quatenex.linemanga.android.utils.LineAnalyticsUtil;
import jp.quatenex.linemanga.android.utils.NotificationListUtil;
import jp.quatenex.linemanga.android.utils.Utils;

/**
 * Acts as the activity's scroll-to-top target, as the click listener that every section item is
 * given, and as the scroll event sink that impression tracking is hooked to.
 */
public class IndiesTopFragment extends BaseFadeAnimationInTabFragment implements LineMangaMainActivity.OnShouldScrollToTop, CustomItemViewClickListener, LineAnalyticsUtil.LineAnalyticsScrollEvent {
    /**
     * Shown while the top request is pending and hidden again in both the success and failure
     * callbacks.
     */
    View progressView;
    /**
     * Guards against a second request: set before enqueue and cleared in both callbacks, so a
     * recreated view during a pending request does not start another one.
     */
    boolean loading;

    // UI
    private View rootView;
    private RecyclerView recyclerView;
    private NavBarHookRecycleViewScrollListener scrollListener;
    private LinearLayout footerNotification;
    // Data
    private IndiesTopRecycleAdapter adapter;
    /**
     * Last result handed to showResult; kept so a recreated view redraws without a new request,
     * and read by findTagIndex to turn a tag id into its order.
     */
    private IndiesTopResult.Result result;

    /**
     * Replaced with a new list on every showResult call; onScrollEnd uses it only for its empty
     * check and reads sections from adapter.items.
     */
    private List<IndiesTopRecycleAdapter.IndiesTopItem> items = new ArrayList<>();

    /**
     * Key of the notification whose notice bar impression was last sent, so the same notification
     * is tracked once until the key changes.
     */
    private String lastNoticeKey;

    /**
     * One-second window: onScrollStart stamps lastCheckTime and onScrollEnd consults
     * checkInterval() before sending any impressions.
     */
    private CheckIntervalBoolean intervalCheck = new CheckIntervalBoolean(1 * 1000L);
    /**
     * Every impression event sent so far; contains() against it decides what counts as already
     * reported, and nothing in this class clears it.
     */
    private List<LineAnalyticsUtil.LAEventObject> sentEvents = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns the view and the fragment manager
        // attaches it to the container.
        rootView = inflater.inflate(R.layout.new_indies_top_fragment, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(jp.quatenex.linemanga.android.R.id.recycler_view);
        // Returning false stops a focused or resized child from making the layout manager scroll
        // the list to bring that child on screen.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()) {
            @Override
            public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate) {
                return false;
            }
        });
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scrollListener = new NavBarHookRecycleViewScrollListener(0) {
            @Override
            public void onTopReached() {
                updateTabState();
            }

            @Override
            public void onBottomReached() {
                if (getParentFragment().getParentFragment() instanceof BaseMangaTabFragment) {
                    getParentFragment().getParentFragment();
                }
            }
        };
        // Routes the listener's scroll start and end notifications to onScrollStart and
        // onScrollEnd below for impression tracking.
        scrollListener.scrollEvent = this;

        recyclerView.addOnScrollListener(scrollListener);

        progressView = rootView.findViewById(jp.quatenex.linemanga.android.R.id.progress);
        footerNotification = (LinearLayout) rootView.findViewById(jp.quatenex.linemanga.android.R.id.footer_notification);

        // Only the main activity has the scroll-to-top hook; inside any other host the fragment
        // just skips registering.
        if (getActivity() instanceof LineMangaMainActivity) {
            ((LineMangaMainActivity) getActivity()).scrollToTopListener = this;
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A stored result means the view was recreated after a completed load, so it is redrawn
        // directly; otherwise a request starts unless one is already in flight.
        if (result != null) {
            showResult(result);
        } else if (!loading) {
            loading = true;

            if (progressView != null) {
                progressView.setVisibility(View.VISIBLE);
            }

            // On success the response is cast to IndiesTopResult and its inner Result is handed to
            // showResult; on failure the default callback handles the error and no result is
            // stored.
            LineManga.createApi(IndiesApi.class).getTop().enqueue(new DefaultErrorApiCallback() {
                @Override
                public void success(ApiResponse apiResponse) {
                    IndiesTopResult indiesTopResult = (IndiesTopResult) apiResponse;
                    super.success(indiesTopResult);
                    loading = false;
                    if (progressView != null) {
                        progressView.setVisibility(View.GONE);
                    }
                    showResult(indiesTopResult.getResult());
                }

                @Override
                public void failure(ApiResponse apiResponse) {
                    super.failure(apiResponse);
                    loading = false;
                    if (progressView != null) {
                        progressView.setVisibility(View.GONE);
                    }
                }
            });
        }
        // Queued on the view so the position check runs on a later UI pass instead of immediately,
        // while the list may not yet have laid out any content.
        recyclerView.post(
                new Runnable() {
                    @Override
                    public void run() {
                        scrollListener.checkScrollPosition(recyclerView);
                    }
                }
        );
    }

    /**
     * Stores the result before the attachment check, so a response arriving while detached is
     * still kept and drawn by the next onActivityCreated.
     */
    private void showResult(IndiesTopResult.Result result) {
        this.result = result;

        if (getActivity() == null || !isAdded()) return;

        // Sections are appended in display order below; each one is added only when its source
        // data is present.
        items = new ArrayList<>();

        if (CollectionUtils.isNotEmpty(result.getBanners())) {
            // Banner
            IndiesTopRecycleAdapter.IndiesTopItem item = new IndiesTopRecycleAdapter.IndiesTopItem();
            item.viewType = CustomItemViewType.BANNER_INDIES_TOP;
            item.data = result.getBanners();
            item.clickListener = this;
            items.add(item);
        }

        // Only the first tag is shown as the recommend section here; tags from index 1 on are
        // appended near the end of the list.
        final List<Tag> recommendTags = result.getTags();
        if (CollectionUtils.isNotEmpty(recommendTags)) {
            Tag firstRecommendTag = recommendTags.get(0);
            final int tabletRecommendItemSize = 6;
            final int recommendItemSize = 4;
            // Cap of 6 items on a tablet and 4 otherwise; e.g. a phone with 10 tag items gets
            // subList(0, 4) copied into a new list, while 3 items are used as they are.
            int size = Utils.isTablet(getActivity()) ? tabletRecommendItemSize : recommendItemSize;
            if (firstRecommendTag.getItems() != null) {
                IndiesTopRecycleAdapter.IndiesTopItem item = new IndiesTopRecycleAdapter.IndiesTopItem();
                item.viewType = CustomItemViewType.RECOMMEND_INDIES_TOP;
                item.contentsType = CustomItemContentsType.INDIES_TAG_NORMAL;
                item.title = firstRecommendTag.getName();
                if (firstRecommendTag.getItems().size() <= size) {
                    item.data = firstRecommendTag.getItems();
                } else {
                    // Copies the subList into a new ArrayList so the section holds its own list
                    // rather than a view backed by the tag's items.
                    item.data = new ArrayList<>(firstRecommendTag.getItems().subList(0, size));
                }
                item.additionalId = firstRecommendTag.getId();
                item.extraId = firstRecommendTag.getName();
                item.clickListener = this;
                item.showAllEnabled = true;
                items.add(item);
            }
        }

        // Ranking
        final int maxRankingLimit = 20;
        final int maxTabletRankingLimit = 18;
        // Ranking cap is 18 items on a tablet and 20 otherwise.
        int rankingLimit = Utils.isTablet(getActivity()) ? maxTabletRankingLimit : maxRankingLimit;
        if (result.getRanking() != null) {
            IndiesTopResult.Ranking ranking = result.getRanking();
            // A ranking with 3 or fewer items produces no section at all; e.g. 25 items on a phone
            // become the first 20.
            if (CollectionUtils.isNotEmpty(ranking.getItems()) && ranking.getItems().size() > 3) {
                IndiesTopRecycleAdapter.IndiesTopItem item = new IndiesTopRecycleAdapter.IndiesTopItem();
                item.viewType = CustomItemViewType.PERIODIC_RANKING;
                item.contentsType = CustomItemContentsType.INDIES_RANKING;
                item.title = ranking.getCaption();
                if (ranking.getItems().size() <= rankingLimit) {
                    item.data = ranking.getItems();
                } else {
                    item.data = new ArrayList<>(ranking.getItems().subList(0, rankingLimit));
                }
                item.clickListener = this;
                item.showAllEnabled = true;
                items.add(item);
            }
        }
        // Update
        final int updateLimit = 6;

        // Update section is capped at 6 items and, unlike the other sections, is copied into a new
        // list even when it is already short enough.
        if (CollectionUtils.isNotEmpty(result.getUpdateList())) {
            IndiesTopRecycleAdapter.IndiesTopItem item = new IndiesTopRecycleAdapter.IndiesTopItem();
            item.viewType = CustomItemViewType.CUSTOM_ITEM_HORIZON;
            item.contentsType = CustomItemContentsType.INDIES_UPDATE;
            item.title = getString(R.string.update_order);
            if (result.getUpdateList().size() <= updateLimit) {
                item.data = new ArrayList<>(result.getUpdateList());
            } else {
                item.data = new ArrayList<>(result.getUpdateList().subList(0, updateLimit));
            }
            item.clickListener = this;
            item.showAllEnabled = true;
            items.add(item);
        }

        // Genres are passed in full with no cap, and showAllEnabled is false so this section gets
        // no show-all entry.
        if (CollectionUtils.isNotEmpty(result.getGenreList())) {
            IndiesTopRecycleAdapter.IndiesTopItem item = new IndiesTopRecycleAdapter.IndiesTopItem();
            item.viewType = CustomItemViewType.GENRE;
            item.contentsType = CustomItemContentsType.INDIES_GENRE;
            item.data = result.getGenreList();
            item.clickListener = this;
            item.showAllEnabled = false;
            item.title = getString(R.string.genre);
            items.add(item);
        }

        // Recent
        final int recentLimit = 6;
        // Recent arrivals are capped at 6 items.
        if (CollectionUtils.isNotEmpty(result.getRecentList())) {
            IndiesTopRecycleAdapter.IndiesTopItem item = new IndiesTopRecycleAdapter.IndiesTopItem();
            item.viewType = CustomItemViewType.CUSTOM_ITEM_HORIZON;
            item.contentsType = CustomItemContentsType.INDIES_RECENT;
            item.title = getString(R.string.new_arrival);
            if (result.getRecentList().size() <= recentLimit) {
                item.data = result.getRecentList();
            } else {
                item.data = new ArrayList<>(result.getRecentList().subList(0, recentLimit));
            }
            item.clickListener = this;
            item.showAllEnabled = true;
            items.add(item);
        }

        // Heating up
        if (CollectionUtils.isNotEmpty(result.getHeatingUpRanking())) {
            IndiesTopRecycleAdapter.IndiesTopItem item = new IndiesTopRecycleAdapter.IndiesTopItem();
            item.viewType = CustomItemViewType.CUSTOM_ITEM_HORIZON_WITH_BTN_AND_RATING;
            item.contentsType = CustomItemContentsType.INDIES_HEATING_UP;
            item.title = getString(R.string.heatingup_order);
            if (result.getHeatingUpRanking().size() <= recentLimit) {
                item.data = result.getHeatingUpRanking();
            } else {
                item.data = new ArrayList<>(result.getHeatingUpRanking().subList(0, recentLimit));
            }
            item.clickListener = this;
            item.showAllEnabled = true;
            items.add(item);
        }

        // Remaining tags
        boolean isCardTag = false;
        // Remaining tags start at index 1, because index 0 already became the recommend section;
        // each is capped at updateLimit, so at most 6 items.
        if (recommendTags != null && recommendTags.size() > 1) {
            for (int i = 1; i <= recommendTags.size() - 1; i++) {
                IndiesTopRecycleAdapter.IndiesTopItem item = new IndiesTopRecycleAdapter.IndiesTopItem();
                Tag recommendTag = recommendTags.get(i);
                if (recommendTag.getItems() != null) {
                    item.title = recommendTag.getName();
                    // Tag view type 2 selects the card layout; isCardTag is overwritten for each
                    // tag that has items, so after the loop it reflects the last such tag.
                    isCardTag = (recommendTag.getViewType() == 2);
                    item.viewType = isCardTag ? CustomItemViewType.CUSTOM_ITEM_HORIZON_WITH_BTN_AND_RATING : CustomItemViewType.CUSTOM_ITEM_HORIZON;
                    item.contentsType = isCardTag ? CustomItemContentsType.INDIES_TAG_CARD : CustomItemContentsType.INDIES_TAG_NORMAL;
                    if (recommendTag.getItems().size() <= updateLimit) {
                        item.data = recommendTag.getItems();
                    } else {
                        item.data = new ArrayList<>(recommendTag.getItems().subList(0, updateLimit));
                    }
                    item.clickListener = this;
                    item.showAllEnabled = true;
                    item.additionalId = recommendTag.getId();
                    item.extraId = recommendTag.getName();
                    items.add(item);
                }
            }
        }

        // Footers are appended only when at least one section exists; the footer space is left out
        // when the last listed tag used the card layout.
        if (items.size() > 0) {
            if (!isCardTag) {
                IndiesTopRecycleAdapter.IndiesTopItem footerSpaceItem = new IndiesTopRecycleAdapter.IndiesTopItem();
                footerSpaceItem.viewType = CustomItemViewType.FOOTER_SPACE;
                items.add(footerSpaceItem);
            }

            IndiesTopRecycleAdapter.IndiesTopItem footerItem = new IndiesTopRecycleAdapter.IndiesTopItem();
            footerItem.viewType = CustomItemViewType.FOOTER;
            items.add(footerItem);
        }

        // An existing adapter is reused as it is, so only the first call passes an item list into
        // the constructor.
        if (adapter == null) {
            adapter = new IndiesTopRecycleAdapter(getActivity(), items);
        }
        recyclerView.setAdapter(adapter);
    }

    /**
     * Returns the position of tagId within result.getTags(), e.g. tags [a, b, c] with "c" gives 2;
     * an empty id, a missing result or tag list, or no match all give 0, the same as the first
     * tag.
     */
    private int findTagIndex(String tagId) {
        if (TextUtils.isEmpty(tagId) || result == null || CollectionUtils.isEmpty(result.getTags())) {
            return 0;
        }
        for (int i = 0; i <= result.getTags().size() - 1; i++) {
            if (tagId.equals(result.getTags().get(i).getId())) return i;
        }
        return 0;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Binds the notice bar immediately, then binds it again only if the asynchronous unread
        // check reports something unread.
        updateTabState();

        if (getActivity() instanceof LineMangaMainActivity) {
            NotificationListUtil.bindNotificationBar(footerNotification, (LineMangaMainActivity) getActivity(), "indies");
            ((LineMangaMainActivity) getActivity()).checkUnreadNotification(
                    new LineMangaBaseTabActivity.FetchNotificationUnreadNewestListener() {
                        @Override
                        public void onUnreadChecked(boolean hasUnread) {
                            // The unread check answers asynchronously, so the fragment may already
                            // be detached; without this guard getActivity() could be null below.
                            if (getActivity() == null || !isAdded()) {
                                return;
                            }
                            if (hasUnread) {
                                NotificationListUtil.bindNotificationBar(footerNotification, (LineMangaMainActivity) getActivity(), "indies");
                            }

                            // An impression for the notice bar is sent only when the latest
                            // notification has a key that differs from lastNoticeKey; e.g.
                            // resuming with the same notification sends nothing.
                            if (((LineMangaMainActivity) getActivity()).latestNotification != null
                                    && ((LineMangaMainActivity) getActivity()).latestNotification.getKey() != null
                                    && !((LineMangaMainActivity) getActivity()).latestNotification.getKey().equals(lastNoticeKey)) {
                                lastNoticeKey = ((LineMangaMainActivity) getActivity()).latestNotification.getKey();
                                LineAnalyticsUtil.ParamBuilder builder = new LineAnalyticsUtil.ParamBuilder();
                                builder.setScreen("indies")
                                        .setMenu("notice_bar");
                                LineAnalyticsUtil.trackImpression(builder.params);
                            }
                        }
                    }
            );
        }

        // Screen view is tracked on every resume, not only on first display.
        LineAnalyticsUtil.trackScreen("indies");
    }

    @Override
    public void onStop() {
        super.onStop();
        updateTabState();
        if (scrollListener != null) {
            // Clears the scroll listener's internal state when the fragment stops.
            scrollListener.reset();
        }
    }

    @Override
    public void onBookClick(Book book) {
        // NA
    }

    @Override
    public void onBookImageClick(Book book, ImageView imageView) {
        // NA
    }

    @Override
    public void onItemViewClick(int position, CustomItemContentsType parentType, ItemType itemType, Object item, String extraInfo, View view) {
        // Forwards to onItemClick and drops the clicked view, so both callbacks share one tracking
        // path.
        onItemClick(position, parentType, itemType, item, extraInfo);
    }

    @Override
    public void onItemClick(int position, CustomItemContentsType parentType, ItemType itemType, Object item, String extraInfo) {
        // The click event's menu comes from the parent section's contents type, and its position
        // is the index passed in by the adapter.
        updateTabState();
        LineAnalyticsUtil.ParamBuilder builder = new LineAnalyticsUtil.ParamBuilder();
        builder.setScreen("indies")
                .setPosition(position)
                .setMenu(parentType.getKey());
        if (item instanceof BookDTO) {
            // Books open directly; the tracked product id falls back to the DTO id when productId
            // is empty.
            openBookDtoWithView((BookDTO) item, null);
            BookDTO bookDTO = (BookDTO) item;
            builder.setProductId(TextUtils.isEmpty(bookDTO.productId) ? bookDTO.id : bookDTO.productId)
                    .setClickTarget("product");
            // A non-empty extraInfo is treated as the id of the tag section the book sits in,
            // adding its order and a card or normal type.
            if (!TextUtils.isEmpty(extraInfo)) {
                builder.setTagId(extraInfo)
                        .setOrder(findTagIndex(extraInfo))
                        .setType(CustomItemContentsType.INDIES_TAG_CARD.equals(parentType) ? "card" : "normal");
            }
        }
        // A genre opens the genre ranking list and records the genre id.
        if (item instanceof GenreWord) {
            String id = ((GenreWord) item).id;
            showFragment(IndiesRankingFragment.newInstanceForGenre(id));
            builder.setClickTarget("list")
                    .put("genre_id", id);
        }
        // The click is tracked even when the item is neither a book nor a genre, carrying only
        // screen, position and menu.
        LineAnalyticsUtil.trackClick(builder.params);
    }

    @Override
    public void onBannerClick(int position, CommonBannerPager.BannerItemType bannerItemType, BannerData bannerData) {
        // Banners without data or a link do nothing and send no analytics.
        if (bannerData != null && bannerData.link != null) {
            Utils.openUrl(getContext(), bannerData.link);
            LineAnalyticsUtil.ParamBuilder builder = new LineAnalyticsUtil.ParamBuilder();
            builder.setScreen("indies")
                    .setClickTarget("product")
                    .setMenu(bannerItemType.bannerName)
                    .setPosition(position)
                    .setUri(bannerData.link);
            LineAnalyticsUtil.trackClick(builder.params);

        }
    }

    @Override
    public void onContentsClick(CustomItemContentsType contentsType, String genreId, String genreName, ItemType itemType) {
        // A null contents type returns before any tab update or tracking.
        if (contentsType == null) return;
        updateTabState();
        LineAnalyticsUtil.ParamBuilder builder = new LineAnalyticsUtil.ParamBuilder();
        builder.setScreen("indies")
                .setClickTarget("list")
                .setMenu(contentsType.getKey());

        // Each section's show-all opens its list screen; contents types not handled here navigate
        // nowhere, but the click is still tracked below.
        switch (contentsType) {
            case INDIES_RANKING:
                showFragment(IndiesRankingFragment.newInstance());
                break;
            case INDIES_TAG_NORMAL:
                // Tag list screens need a tag id; without one nothing opens and no tag fields are
                // added to the event.
                if (genreId != null) {
                    showFragment(PeriodicListFragment.createIndiesTag(genreId, genreName));
                    builder.setTagId(genreId)
                            .setOrder(findTagIndex(genreId))
                            .setType("normal");
                }
                break;
            case INDIES_TAG_CARD:
                if (genreId != null) {
                    showFragment(PeriodicListFragment.createIndiesTag(genreId, genreName));
                    builder.setTagId(genreId)
                            .setOrder(findTagIndex(genreId))
                            .setType("card");
                }
                break;
            case INDIES_UPDATE:
                showFragment(PeriodicListFragment.createIndiesUpdate());
                break;
            case INDIES_RECENT:
                showFragment(PeriodicListFragment.createIndiesRecent());
                break;
            case INDIES_HEATING_UP:
                showFragment(PeriodicListFragment.createIndiesHeatingUp());
                break;

        }
        LineAnalyticsUtil.trackClick(builder.params);
    }

    public void updateTabState() {
        // The parent tab fragment is only looked up here; no tab state is changed
        if (getParentFragment().getParentFragment() instanceof BaseMangaTabFragment) {
            getParentFragment().getParentFragment();
        }
    }

    @Override
    public void scrollToTop() {
        if (recyclerView != null) {
            // Jumps without animation; does nothing if the view was never created.
            recyclerView.scrollToPosition(0);
        }
    }

    @Override
    public void onScrollStart() {
        // Stamps the scroll start time that onScrollEnd checks through intervalCheck.
        intervalCheck.lastCheckTime = System.currentTimeMillis();
    }

    @Override
    public void onScrollEnd() {
        if (intervalCheck.checkInterval()) {
            return;
        }
        // Nothing is reported before the view, adapter and section list exist.
        if (recyclerView == null || recyclerView.getLayoutManager() == null || adapter == null || CollectionUtils.isEmpty(items)) {
            return;
        }
        // Visible range
        int start = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        int end = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();

        for (int position = start; position <= end; position++) {
            if (position < 0) {
                continue;
            }
            // Returns rather than continues, ending the whole scan once the position passes the
            // adapter's item count.
            if (position >= adapter.getItemCount()) {
                return;
            }
            // Reads from the adapter's own list, since the adapter may hold a different list from
            // the items field.
            IndiesTopRecycleAdapter.IndiesTopItem indiesTopItem = adapter.items.get(position);
            if (indiesTopItem != null) {
                LineAnalyticsUtil.ItemListBuilder builder = new LineAnalyticsUtil.ItemListBuilder();
                String itemTitle = indiesTopItem.title;
                // The banner section has no title, so it gets "banner" to pass the title check;
                // other untitled sections, such as the footers, are skipped.
                if (TextUtils.isEmpty(itemTitle)) {
                    if (indiesTopItem.viewType == CustomItemViewType.BANNER_INDIES_TOP) {
                        itemTitle = "banner";
                    }
                }
                if (!TextUtils.isEmpty(itemTitle)) {
                    String contentName = null;
                    if (indiesTopItem.contentsType != null) {
                        contentName = indiesTopItem.contentsType.getKey();
                    }
                    // The banner section has no contents type, so its analytics name comes from
                    // the tablet or phone banner pager type.
                    if (TextUtils.isEmpty(contentName) && indiesTopItem.viewType == CustomItemViewType.BANNER_INDIES_TOP) {
                        if (Utils.isTablet(getActivity())) {
                            contentName = CommonBannerPager.BannerItemType.INDIES_TOP_TABLET.bannerName;
                        } else {
                            contentName = CommonBannerPager.BannerItemType.INDIES_TOP.bannerName;
                        }
                    }
                    if (!TextUtils.isEmpty(contentName)) {
                        // Items per page depend on the section layout and device, and
                        // pagerPosition is the section's current page looked up by title in
                        // adapter.pagerPositions, or 0 if none is recorded.
                        int maxItemPerPages = 3;
                        int pagerPosition = adapter.pagerPositions != null && adapter.pagerPositions.containsKey(itemTitle)
                                ? adapter.pagerPositions.get(itemTitle).intValue() : 0;
                        boolean tabletMode = Utils.isTablet(getActivity());
                        switch (indiesTopItem.viewType) {
                            case PERIODIC_RANKING:
                                maxItemPerPages = 5;
                                break;
                            case RECOMMEND_INDIES_TOP:
                                maxItemPerPages = tabletMode ? 3 : 4;
                                break;
                            case CUSTOM_ITEM_HORIZON_WITH_BTN_AND_RATING:
                                maxItemPerPages = 1;
                                break;
                            case BANNER_INDIES_TOP:
                                maxItemPerPages = 1;
                                break;
                            default:
                                maxItemPerPages = tabletMode ? 3 : 2;
                                break;
                        }
                        if (indiesTopItem.data instanceof List) {
                            List listData = (List) indiesTopItem.data;
                            // Reports only the items on the current page; e.g. a ranking on page 2
                            // with 5 per page and 12 items covers indices 10 and 11, since the end
                            // is min(15, 12).
                            for (int i = pagerPosition * maxItemPerPages; i < Math.min(pagerPosition * maxItemPerPages + maxItemPerPages, listData.size()); i++) {
                                LineAnalyticsUtil.LAEventObject event = new LineAnalyticsUtil.LAEventObject();
                                event.id = contentName;
                                event.position = i;
                                Object data = listData.get(i);
                                // The event key depends on the data type; a BookDTO whose type is
                                // none of the four listed keeps no key or value.
                                if (data instanceof BannerData) {
                                    event.key = "uri";
                                    event.value = ((BannerData) data).link;
                                } else if (data instanceof BookDTO) {
                                    BookDTO bookDTO = (BookDTO) data;
                                    if (bookDTO.getType() == ItemType.INDIES_BOOK || bookDTO.getType() == ItemType.BOOK) {
                                        event.key = "book_id";
                                        event.value = bookDTO.id;
                                    } else if (bookDTO.getType() == ItemType.INDIES_PRODUCT || bookDTO.getType() == ItemType.PRODUCT) {
                                        event.key = "product_id";
                                        event.value = bookDTO.id;
                                    }
                                } else if (data instanceof GenreWord) {
                                    event.key = "genre_id";
                                    event.value = ((GenreWord) data).id;
                                }
                                // Events already in sentEvents are dropped, so repeat scrolls over
                                // the same items add nothing new.
                                if (!sentEvents.contains(event)) {
                                    sentEvents.add(event);
                                    builder.addEventItem(event);
                                }
                            }
                        }

                        // One impression per section, sent only when the section contributed at
                        // least one new event.
                        if (!CollectionUtils.isEmpty(builder.items)) {
                            LineAnalyticsUtil.ParamBuilder impBuilder = new LineAnalyticsUtil.ParamBuilder();
                            impBuilder.setScreen("indies")
                                    .setMenu(contentName)
                                    .setItemList(builder.toString());
                            String tagId = indiesTopItem.additionalId;
                            // Tag sections also report their tag id, its order in the result and a
                            // card or normal type.
                            if (!TextUtils.isEmpty(tagId)) {
                                impBuilder.setTagId(tagId).setOrder(findTagIndex(tagId));
                                if (CustomItemContentsType.INDIES_TAG_CARD.equals(indiesTopItem.contentsType)) {
                                    impBuilder.setType("card");
                                }
                                if (CustomItemContentsType.INDIES_TAG_NORMAL.equals(indiesTopItem.contentsType)) {
                                    impBuilder.setType("normal");
                                }
                            }
                            LineAnalyticsUtil.trackImpression(impBuilder.params);
                        }

                    }
                }
            }

        }

    }
}
