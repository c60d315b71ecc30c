/*
 * Shows the detail screen of a periodic product. It loads the product detail through ProductApi,
 * then pages its episodes through PeriodicApi into a phone or tablet list adapter. A background
 * list holding the same items scrolls in step behind it under a thumbnail header. firstLoadedPage
 * and lastLoadedPage track the contiguous window of loaded pages, while loadingDetail and
 * loadingEpisodes drop overlapping requests. The lifecycle runs in order: onCreate reads the
 * arguments and builds adapters, onCreateView injects views and installs the scroll and paging
 * listener, and onResume reapplies any cached result and refetches detail. applyResult then binds
 * every header view and starts the first episode load.
 */
package jp.quatenex.linemanga.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.squareup.picasso.Callback;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.BaseVideoRewardActivity;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.R;
import jp.quatenex.linemanga.android.adapter.BasePeriodicSeriesListAdapter;
import jp.quatenex.linemanga.android.adapter.PeriodicSeriesListAdapter;
import jp.quatenex.linemanga.android.adapter.PeriodicSeriesListTabletAdapter;
import jp.quatenex.linemanga.android.api.PeriodicApi;
import jp.quatenex.linemanga.android.api.ProductApi;
import jp.quatenex.linemanga.android.api.ProductWithSeriesListResponse;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.data.PeriodicProductResult;
import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.dialog.CommonDialog;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;
import jp.quatenex.linemanga.android.ui.ImageMaskedImageView;
import jp.quatenex.linemanga.android.ui.SectorProgressBar;
import jp.quatenex.linemanga.android.utils.AlertDialogHelper;
import jp.quatenex.linemanga.android.utils.DateFormatUtils;
import jp.quatenex.linemanga.android.utils.LineAnalyticsUtil;
import jp.quatenex.linemanga.android.utils.PeriodicBookPurchaseManager;
import jp.quatenex.linemanga.android.utils.PrefUtils;
import jp.quatenex.linemanga.android.utils.SortOrderUtil;
import jp.quatenex.linemanga.android.utils.Utils;

/**
 * titleColor, screenWidth, cellWidth, iconSize, textSize, isSubscribed, isSubscriptionPending and
 * subscriptionApi are used throughout this class but are not declared here, so they come from the
 * superclass. Helpers such as showFragment and refreshTabs also come from there, as do the viewer
 * openers and the progress and content toggles.
 */
public class PeriodicProductDetailFragment extends BaseDetailFragment {
    /**
     * The list header, inflated in onCreateView and added to mChapterList. bindHeaderViews fills
     * it with the description, permit dates, sort toggle, subscribe and detail buttons and charge
     * area. It stays GONE unless the list starts at the first page (firstLoadedPage 0) and holds
     * at least one item.
     */
    View headerView;
    /**
     * The header of the background list. Only its thumbnail image and tablet cover are touched,
     * both in loadThumbnail.
     */
    View backgroundHeaderView;

    /**
     * These fields are filled by the generated injector during onCreateView and cleared by its
     * reset. mChapterList is the foreground episode list; mChapterBackgroundList never gets user
     * scrolling here and is positioned by scrollTo from the foreground list's scroll listener.
     */
    @InjectView(R.id.chapter_list)
    ListView mChapterList;
    @InjectView(R.id.chapter_background_list)
    ListView mChapterBackgroundList;
    @InjectView(R.id.empty_view_base)
    View mNoDistributeView;
    @InjectView(R.id.header_base)
    View mHeader;
    @InjectView(R.id.periodic_detail_title_base)
    View mTitleView;
    @InjectView(R.id.floating_header)
    View mFloatingHeader;
    @InjectView(R.id.campaign_layout)
    View mCampaignLayout;

    /**
     * True while a getPeriodicDetail request is in flight. loadDetail ignores calls until the
     * success or failure callback clears it.
     */
    private boolean loadingDetail;
    /**
     * True while an episode page request is in flight. It is also set for 500 ms after a jump to
     * the last-read volume is posted. While it is set, loadEpisodes returns at once and the sort
     * toggle ignores taps.
     */
    boolean loadingEpisodes;
    /**
     * The episode sort order, read per product from SortOrderUtil. loadEpisodes sends 0 to the API
     * when this is true and 1 when it is false.
     */
    private boolean oldestFirst;
    /**
     * Updated only from responses for pages appended after the window. While it is false, reaching
     * the bottom of the list requests nothing more.
     */
    private boolean hasNextPage;
    /**
     * Set by onActivityResult for request code 10001. It makes the next applyResult that updates
     * episodes rebuild the list even when more than one page is loaded, and lets it take
     * lastReadVolume again.
     */
    private boolean needsReload;
    /**
     * The volume to scroll to once a page arrives. It is null before any detail result and set
     * from productResult.lastReadVolume by applyResult. After a page has been searched for it, it
     * becomes -1, which fails the >= 0 test, so the jump is attempted only once.
     */
    private Integer lastReadVolume;
    /**
     * Makes sure the floating-header impression is tracked at most once per fragment instance.
     */
    private boolean rewardLogged;
    /**
     * The list's getScrollY captured before a sort reload; the scrollToBottom branch of
     * loadEpisodes scrolls back to it.
     */
    private int savedScrollY;
    /**
     * Tracks the floating header's target state, so the scroll listener animates only when the
     * state flips.
     */
    boolean floatingHeaderShown;
    private String productId;
    private String openViewerId;
    private Product product;
    private PeriodicProductResult.Result productResult;
    private ProductApi productApi = LineManga.createApi(ProductApi.class);
    private PeriodicApi periodicApi = LineManga.createApi(PeriodicApi.class);
    /**
     * The page window. firstLoadedPage is one below the earliest page held and lastLoadedPage is
     * the latest page held, so 0 means the list starts at page 1 and -1/-1 means nothing has been
     * requested. Example: if getLastReadIndex gives 3, both become 3 and page 4 is loaded, giving
     * (3,4). Scrolling to the top then requests page 3, which is at or below 3, so it is prepended
     * and firstLoadedPage drops to 2.
     */
    private int firstLoadedPage = -1;
    private int lastLoadedPage = -1;

    /**
     * onCreate creates only one of these two adapters, chosen by Utils.isTablet; the other stays
     * null. currentAdapter repeats the same test to return whichever one exists.
     */
    private PeriodicSeriesListAdapter seriesListAdapter;
    private PeriodicSeriesListTabletAdapter tabletSeriesListAdapter;
    /**
     * Receives exactly the same BookDTO inserts, additions and clears as the current adapter, so
     * the background list has one row per episode.
     */
    private DummyBackgroundListAdapter backgroundAdapter;

    /**
     * Picasso callback for the background thumbnail. On success it resizes the view to the full
     * screen width, keeping the drawable's aspect ratio. On either outcome it removes the
     * placeholder background color.
     */
    static class ThumbnailCallback implements Callback {

        private Context context;
        private ImageView thumbnailView;
        private View coverView;

        ThumbnailCallback(Context context, ImageView thumbnailView) {
            this.context = context;
            this.thumbnailView = thumbnailView;
            this.coverView = null;
        }

        @Override
        public final void onSuccess() {
            // Cleared in both callbacks because loadThumbnail sets the parsed background color on
            // the view while the image loads.
            this.thumbnailView.setBackgroundColor(Color.TRANSPARENT);
            Drawable drawable = this.thumbnailView.getDrawable();
            // Guards the division below. With no drawable or a zero intrinsic width, the view
            // keeps its layout size.
            if (drawable == null || drawable.getIntrinsicWidth() <= 0) {
                return;
            }
            // Height = screen width × intrinsic height / intrinsic width, computed in int
            // arithmetic before being stored as a float. Example: a 1080 px wide screen and a
            // 600×400 image give 1080 × 400 / 600 = 720.
            float targetHeight = Utils.getScreenWidth(this.context) * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
            this.thumbnailView.getLayoutParams().width = Utils.getScreenWidth(this.context);
            this.thumbnailView.getLayoutParams().height = (int) targetHeight;
            this.thumbnailView.postInvalidate();
            if (this.coverView != null) {
                this.coverView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public final void onError() {
            // On failure the view is left as laid out; only the placeholder color is removed.
            this.thumbnailView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Background-list adapter. It holds the same BookDTO items as the episode list but binds no
     * data; each row is an empty grid item, sized on phones to a computed cell.
     */
    static class DummyBackgroundListAdapter extends ArrayAdapter<BookDTO> {
        private LayoutInflater inflater;
        /**
         * These stay 0 on tablets, and getView then keeps the inflated layout's own size.
         */
        private float itemWidth = 0.0f;
        private float itemHeight = 0.0f;

        static class Holder {
            final View layout;

            Holder(View base) {
                this.layout = base.findViewById(R.id.layout);
            }
        }

        /**
         * Resource id 0 is passed to super because getView always inflates its own layout.
         */
        DummyBackgroundListAdapter(Context context) {
            super(context, 0);
            this.inflater = LayoutInflater.from(context);
            if (!Utils.isTablet(context)) {
                // The phone cell width is the screen width minus two side margins and two pager
                // margins, divided by three, and the height is 0.63 of that width. Example: a 1080
                // px screen with 32 px side margins and 8 px pager margins gives (1080 − 64 − 16)
                // / 3 ≈ 333.3 wide and ≈ 210 high.
                this.itemWidth = (Utils.getScreenWidth(context) - (context.getResources().getDimension(jp.linebd.lbdmanga.R.dimen.common_side_margin) * 2.0f)) - (context.getResources().getDimension(jp.linebd.lbdmanga.R.dimen.banner_view_pager_margin) * 2.0f);
                this.itemWidth /= 3.0f;
                this.itemHeight = this.itemWidth * 0.63f;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Only a freshly inflated view is sized and tagged. A recycled convertView is returned
            // unchanged, keeping the size it got when first inflated.
            if (convertView == null) {
                view = this.inflater.inflate(jp.linebd.lbdmanga.R.layout.multi_line_gridview_item_base, parent, false);
                Holder holder = new Holder(view);
                if (this.itemHeight > 0.0f && this.itemWidth > 0.0f) {
                    holder.layout.getLayoutParams().width = (int) this.itemWidth;
                    holder.layout.getLayoutParams().height = (int) this.itemHeight;
                }
                view.setTag(holder);
            }
            return view;
        }
    }

    /**
     * Rebuilt by setupPurchaseManager on every applyResult that reaches the binding steps.
     * openBook hands books needing purchase confirmation to it, so it must exist before such a
     * book is tapped.
     */
    private PeriodicBookPurchaseManager purchaseManager;

    /**
     * Linear search over the first getBookCount items for a matching id. It opens the first match
     * and does nothing if the adapter is missing or empty or no id matches. bookId must be
     * non-null; the caller checks it with TextUtils.isEmpty first.
     */
    private void openBookById(String bookId) {
        if (currentAdapter() != null && !currentAdapter().isEmpty()) {
            for (int i = 0; i <= currentAdapter().getBookCount() - 1; i++) {
                BookDTO bookDTO = currentAdapter().getItem(i);
                if (bookDTO != null && bookId.equals(bookDTO.getId())) {
                    openBook(bookDTO);
                    return;
                }
            }
        }
    }

    /**
     * Replaces the content with the empty view for a product that has not been distributed. It
     * puts the product name into the title area's volume_count text, or hides it when empty. It
     * also hides the finished mark and the header's right image.
     */
    private void showNoDistribute() {
        hideContent();
        this.mNoDistributeView.setVisibility(View.VISIBLE);
        TextView noSerializationText = (TextView) this.mNoDistributeView.findViewById(R.id.no_serialization_text);
        if (noSerializationText != null) {
            noSerializationText.setText(getString(jp.linebd.lbdmanga.R.string.no_serialization));
        }
        this.mNoDistributeView.findViewById(R.id.no_serialization_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PeriodicProductDetailFragment.this.showProgress();
            }
        });
        View titleView = this.mTitleView;
        // Reads this.product, so it may only run after applyResult has assigned it, as it does.
        String volumeCountString = this.product.name;
        if (titleView != null) {
            TextView textView = (TextView) titleView.findViewById(R.id.volume_count);
            if (!TextUtils.isEmpty(volumeCountString)) {
                textView.setText(volumeCountString);
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }
            titleView.findViewById(R.id.finished_mark).setVisibility(View.GONE);
        }
        if (this.mHeader != null) {
            this.mHeader.findViewById(R.id.header_right_image).setVisibility(View.GONE);
        }
    }

    /**
     * Returns null for a null product, so callers must check the result before using it.
     */
    public static PeriodicProductDetailFragment newInstanceForProduct(Product product) {
        if (product != null) {
            return newInstanceWithViewer(product.id, null);
        }
        return null;
    }

    public static PeriodicProductDetailFragment newInstance(String productId) {
        return newInstanceWithViewer(productId, null);
    }

    /**
     * Both ids travel in the arguments Bundle and are read back in onCreate. A null bookId means
     * no book is opened automatically once the episode list loads.
     */
    public static PeriodicProductDetailFragment newInstanceWithViewer(String productId, String bookId) {
        Bundle args = new Bundle();
        args.putString("product_id", productId);
        args.putString("open_viewer_id", bookId);
        PeriodicProductDetailFragment f = new PeriodicProductDetailFragment();
        f.setArguments(args);
        return f;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            this.productId = args.getString("product_id");
            this.openViewerId = args.getString("open_viewer_id");
        }
        // The sort order is stored per product, so productId has to be read from the arguments
        // before this call.
        this.oldestFirst = SortOrderUtil.isSortOrderSet(getActivity(), this.productId);
        if (Utils.isTablet(getActivity())) {
            this.tabletSeriesListAdapter = new PeriodicSeriesListTabletAdapter(getActivity());
        } else {
            this.seriesListAdapter = new PeriodicSeriesListAdapter(getActivity());
        }
        this.backgroundAdapter = new DummyBackgroundListAdapter(getActivity());
    }

    /**
     * Returns the adapter onCreate created. It is null only if this is called before onCreate,
     * which applyResult guards against.
     */
    private BasePeriodicSeriesListAdapter currentAdapter() {
        if (Utils.isTablet(getActivity())) {
            return this.tabletSeriesListAdapter;
        }
        return this.seriesListAdapter;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(jp.linebd.lbdmanga.R.layout.periodic_product_detail, container, false);
        // Must run before any use of the injected fields below, which stay null until then.
        ButterKnife.inject(this, view);
        setupRecyclerLayout(view);
        // Both the content and the empty view start hidden; applyResult later shows one of them.
        hideContent();
        this.mNoDistributeView.setVisibility(View.GONE);
        // The scroll listener does three jobs on every onScroll: it toggles the floating header,
        // keeps the background list aligned with the foreground list, and triggers paging at
        // either end of the loaded window.
        this.mChapterList.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The floating header is wanted once the first row has scrolled off, or whenever
                // earlier pages are missing above the list (firstLoadedPage > 0), because the
                // in-list header is then hidden.
                boolean showHeader = firstVisibleItem != 0 || PeriodicProductDetailFragment.this.firstLoadedPage > 0;
                // Skips all header work when the floating header view is missing or the fragment
                // is not attached. Loading the animation needs a live activity.
                if (PeriodicProductDetailFragment.this.mFloatingHeader != null && (showHeader || PeriodicProductDetailFragment.this.headerView != null) && PeriodicProductDetailFragment.this.getActivity() != null && PeriodicProductDetailFragment.this.isAdded()) {
                    // The impression is sent only the first time the floating header becomes
                    // wanted.
                    if (showHeader && !PeriodicProductDetailFragment.this.rewardLogged) {
                        LineAnalyticsUtil.trackScreenImpression("description_periodic", "description_periodic_button");
                        PeriodicProductDetailFragment.this.rewardLogged = true;
                    }
                    // The animation starts only when the wanted state differs from the current
                    // one, so a stream of scroll events does not restart it.
                    if (showHeader != PeriodicProductDetailFragment.this.floatingHeaderShown) {
                        PeriodicProductDetailFragment.this.floatingHeaderShown = showHeader;
                        final Animation anim = AnimationUtils.loadAnimation(PeriodicProductDetailFragment.this.getActivity(), showHeader ? jp.linebd.lbdmanga.R.anim.viewer_slide_in_from_top : jp.linebd.lbdmanga.R.anim.viewer_slide_out_to_top);
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            // The header is set GONE only at the end of a slide-out. If it was
                            // wanted again in the meantime (floatingHeaderShown true), it stays
                            // visible.
                            public void onAnimationEnd(Animation animation) {
                                if (!PeriodicProductDetailFragment.this.floatingHeaderShown) {
                                    PeriodicProductDetailFragment.this.mFloatingHeader.setVisibility(View.GONE);
                                }
                            }

                            public void onAnimationRepeat(Animation animation) {
                            }

                            public void onAnimationStart(Animation animation) {
                            }
                        });
                        // Posted to the next frame. The view is made VISIBLE in both directions so
                        // that a slide-out animates a visible header.
                        PeriodicProductDetailFragment.this.mFloatingHeader.post(new Runnable() {
                            @Override
                            public void run() {
                                PeriodicProductDetailFragment.this.mFloatingHeader.setVisibility(View.VISIBLE);
                                PeriodicProductDetailFragment.this.mFloatingHeader.startAnimation(anim);
                            }
                        });
                    }
                }
                // While the list starts at page 0 and shows its first item, the background list
                // scrolls by the negated top of the first child. Example: a first child at top
                // −120 scrolls the background to 120. In every other case the background list is
                // scrolled to a fixed offset of screenWidth.
                if (PeriodicProductDetailFragment.this.mChapterList.getChildAt(0) == null || firstVisibleItem != 0 || PeriodicProductDetailFragment.this.firstLoadedPage != 0) {
                    PeriodicProductDetailFragment.this.mChapterBackgroundList.scrollTo(0, (int) PeriodicProductDetailFragment.this.screenWidth);
                } else {
                    PeriodicProductDetailFragment.this.mChapterBackgroundList.scrollTo(0, -PeriodicProductDetailFragment.this.mChapterList.getChildAt(0).getTop());
                }
                // Two paging triggers. Reaching the last item loads lastLoadedPage + 1 while
                // hasNextPage holds. Showing the first item while pages are missing above loads
                // page firstLoadedPage, which the callback prepends. Example: a window of (2,5) at
                // the top requests page 2, and at the bottom requests page 6 if hasNextPage is
                // true.
                if (totalItemCount != 0 && visibleItemCount > 0) {
                    if (firstVisibleItem + visibleItemCount >= totalItemCount && PeriodicProductDetailFragment.this.hasNextPage && !PeriodicProductDetailFragment.this.loadingEpisodes) {
                        PeriodicProductDetailFragment.this.loadEpisodes(PeriodicProductDetailFragment.this.lastLoadedPage + 1, false);
                    }
                    if (firstVisibleItem == 0 && PeriodicProductDetailFragment.this.firstLoadedPage > 0 && !PeriodicProductDetailFragment.this.loadingEpisodes) {
                        PeriodicProductDetailFragment.this.loadEpisodes(PeriodicProductDetailFragment.this.firstLoadedPage, false);
                    }
                }
            }
        });
        // Added as a non-selectable header and hidden at once. loadEpisodes and bindHeaderViews
        // reveal it only when the list starts at page 0 and has items.
        this.headerView = LayoutInflater.from(getActivity()).inflate(jp.linebd.lbdmanga.R.layout.periodic_product_detail_list_header, null);
        this.mChapterList.addHeaderView(this.headerView, null, false);
        this.headerView.setVisibility(View.GONE);
        this.mChapterList.addFooterView(LayoutInflater.from(getActivity()).inflate(jp.linebd.lbdmanga.R.layout.footer_extra_space_for_common_margin, this.mChapterList, false));
        // The header and footer are added before setAdapter.
        this.mChapterList.setAdapter(currentAdapter());
        // Every item tap goes through openBook, which chooses between the purchase flow and
        // opening the viewer.
        currentAdapter().setItemSelectListener(new BasePeriodicSeriesListAdapter.ItemSelectListener() {
            public final void onItemSelected(BookDTO book) {
                PeriodicProductDetailFragment.this.openBook(book);
            }
        });
        // The background list gets its own header, which holds the thumbnail. Its rows come from
        // backgroundAdapter.
        this.backgroundHeaderView = LayoutInflater.from(getActivity()).inflate(jp.linebd.lbdmanga.R.layout.periodic_product_detail_background_header, null);
        this.mChapterBackgroundList.addHeaderView(this.backgroundHeaderView);
        this.mChapterBackgroundList.setAdapter(this.backgroundAdapter);
        return view;
    }

    /**
     * A cached result is reapplied with updateEpisodes false, so the views are bound again without
     * touching the episode list. loadDetail then always refetches, and its success reapplies with
     * updateEpisodes true.
     */
    public void onResume() {
        super.onResume();
        if (this.productResult != null) {
            applyResult(this.productResult, false);
        }
        loadDetail();
        LineAnalyticsUtil.trackScreen("description_periodic");
    }

    protected final String getContentId() {
        return this.productId;
    }

    protected final ItemType getItemType() {
        return ItemType.PRODUCT;
    }

    /**
     * Only one detail request runs at a time. The progress view is shown only when no result is
     * cached, so a refresh after resume keeps the old content visible.
     */
    private void loadDetail() {
        if (!this.loadingDetail) {
            this.loadingDetail = true;
            if (this.productResult == null) {
                showProgressView();
            }
            this.productApi.getPeriodicDetail(this.productId).enqueue(new DefaultErrorApiCallback() {
                public void success(ApiResponse apiResponse) {
                    PeriodicProductResult response = (PeriodicProductResult) apiResponse;
                    super.success(response);
                    PeriodicProductDetailFragment.this.loadingDetail = false;
                    PeriodicProductDetailFragment.this.hideProgress();
                    PeriodicProductDetailFragment.this.applyResult(response.getResult(), true);
                    // refreshTabs runs only when handleLink returns true for this product id.
                    if (PeriodicProductDetailFragment.this.handleLink(PeriodicProductDetailFragment.this.productId)) {
                        PeriodicProductDetailFragment.this.refreshTabs();
                    }
                }

                public void failure(ApiResponse apiResponse) {
                    super.failure(apiResponse);
                    PeriodicProductDetailFragment.this.loadingDetail = false;
                    PeriodicProductDetailFragment.this.hideProgress();
                    // A failed detail load drops the pending auto-open id, so a later successful
                    // load will not open that book.
                    PeriodicProductDetailFragment.this.openViewerId = null;
                }
            });
        }
    }

    /**
     * Caches the result even when the fragment is not attached, which lets onResume reapply it
     * later. Views are bound only when the fragment is attached with an adapter. titleColor is
     * settled before every step that colours views, and the purchase manager is rebuilt before the
     * episode load that fills the list.
     */
    private void applyResult(PeriodicProductResult.Result result, boolean updateEpisodes) {
        this.productResult = result;
        if (isAdded() && getActivity() != null && currentAdapter() != null) {
            if (result == null || result.getProduct() == null) {
                return;
            }
            this.product = result.getProduct();
            // Casts the host activity to BaseVideoRewardActivity whenever the product enables
            // movie reward, so such products require that host.
            if (this.product.enableMovieReward) {
                ((BaseVideoRewardActivity) getActivity()).initMovieReward();
            }
            // Undistributed products stop here: nothing below is bound and no episodes are loaded.
            if (!this.product.hasDistributed()) {
                showNoDistribute();
                return;
            }
            // titleColor keeps its previous value when themeColorMain is null. The day/night
            // preference is passed to getThemeColorMain, and any exception falls back to
            // -16777216.
            if (this.product.themeColorMain != null) {
                try {
                    this.titleColor = this.product.getThemeColorMain(PrefUtils.getInstance(getActivity()).getBooleanPref("PREF_KEY_IS_DAY_NIGHT_MODE"));
                } catch (Exception e) {
                    this.titleColor = -16777216;
                }
            }
            currentAdapter().setThemeColor(this.titleColor);
            // Selection mode is enabled only when getWaitingLeftSecond is exactly 0.
            currentAdapter().setSelectionMode(this.product.getWaitingLeftSecond() == 0);
            // Each bind step below reads product or productResult, so they must stay after the
            // assignments above.
            setupShareButton(this.mHeader);
            bindVolumeInfo(this.mTitleView, this.productResult.getMaxEpisodeVolume(), this.product.isCompleted, this.titleColor);
            bindCampaign();
            setupPurchaseManager();
            bindHeaderViews();
            bindFloatingHeader();
            loadThumbnail();
            showContent();
            if (updateEpisodes) {
                // Reload from the last read page only when a single page is loaded or a reload was requested
                if (this.firstLoadedPage == this.lastLoadedPage || this.needsReload) {
                    // Rebuilding clears both adapters and hides the list header, so the new start
                    // page fills an empty list.
                    currentAdapter().clear();
                    this.backgroundAdapter.clear();
                    this.headerView.setVisibility(View.GONE);
                    this.oldestFirst = SortOrderUtil.isSortOrderSet(getActivity(), this.productId);
                    // With no last-read volume the window restarts at (0,0). Otherwise the start
                    // page comes from getLastReadIndex, given the same 90 that loadEpisodes sends
                    // to the API. lastReadVolume is taken only when none is pending or a reload
                    // was requested. After a jump it is -1, not null, so a plain refresh does not
                    // jump again.
                    if (this.productResult.lastReadVolume == null) {
                        this.firstLoadedPage = 0;
                        this.lastLoadedPage = 0;
                    } else {
                        if ((currentAdapter().isEmpty() && this.lastReadVolume == null) || this.needsReload) {
                            this.lastReadVolume = this.productResult.lastReadVolume;
                        }
                        this.firstLoadedPage = this.productResult.getLastReadIndex(90, this.oldestFirst);
                        this.lastLoadedPage = this.firstLoadedPage;
                    }
                    this.needsReload = false;
                    // Always requests lastLoadedPage + 1, so a window of (0,0) asks for page 1 and
                    // (3,3) asks for page 4.
                    loadEpisodes(this.lastLoadedPage + 1, false);
                }
                // Runs whenever episodes are updated, including when the window was kept and
                // nothing was cleared.
                currentAdapter().notifyDataSetChanged();
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10001) {
            this.needsReload = true;
        }
    }

    /**
     * Header views kept in fields so the sort toggle and the subscribe callbacks can update them
     * after binding.
     */
    ImageMaskedImageView chargeHelpIcon;
    ImageMaskedImageView seriesOrderIcon;
    TextView seriesOrderText;
    Button subscribeButton;

    /**
     * Binds the in-list header from product and productResult. It runs on every applyResult that
     * reaches the binding steps, so listeners are set again each time a detail result arrives.
     */
    private void bindHeaderViews() {
        final Button detailButton = (Button) this.headerView.findViewById(R.id.btn_detail_info);
        this.subscribeButton = (Button) this.headerView.findViewById(R.id.btn_subscribe);
        styleButton(detailButton);
        styleButton(this.subscribeButton);
        // The subscription state is reset from the product on every bind; toggleSubscribe flips it
        // locally after each successful call.
        this.isSubscribed = this.product.isSubScribed;
        updateSubscribeButton(this.subscribeButton);
        this.subscribeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LineAnalyticsUtil.ParamBuilder commonParams = new LineAnalyticsUtil.ParamBuilder();
                // The click target records the state before the toggle: bookmark_off when
                // currently subscribed, bookmark_on otherwise.
                commonParams.setScreen("description_periodic").setMenu("description_periodic_button").setClickTarget(PeriodicProductDetailFragment.this.isSubscribed ? "bookmark_off" : "bookmark_on");
                LineAnalyticsUtil.trackClick(commonParams.params);
                PeriodicProductDetailFragment.this.toggleSubscribe();
            }
        });
        detailButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The loaded result is handed to the new fragment through its periodicResult field
                // before it is shown.
                PeriodicProductInfoFragment fragment = PeriodicProductInfoFragment.newInstance(PeriodicProductDetailFragment.this.productId);
                if (fragment != null) {
                    fragment.periodicResult = PeriodicProductDetailFragment.this.productResult;
                    PeriodicProductDetailFragment.this.showFragment(fragment);
                }
                LineAnalyticsUtil.ParamBuilder commonParams = new LineAnalyticsUtil.ParamBuilder();
                commonParams.setScreen("description_periodic").setMenu("description_periodic_button").setClickTarget("description_periodic_detail");
                LineAnalyticsUtil.trackClick(commonParams.params);
            }
        });
        ((TextView) this.headerView.findViewById(R.id.periodic_description)).setText(this.product.periodic_description);
        TextView permitArea = (TextView) this.headerView.findViewById(R.id.periodic_permit_area);
        View divider = this.headerView.findViewById(R.id.periodic_divider);
        // The permit times are in seconds, as the subtraction from currentTimeMillis / 1000 in
        // bindChargeArea shows. The distribution period is shown only when both are positive, and
        // each is multiplied by 1000 for Date.
        if (this.productResult.permitEndOfLastVolume <= 0 || this.productResult.permitStartOfFirstVolume <= 0) {
            permitArea.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        } else {
            long permitEndOfLastVolumeMillis = this.productResult.permitEndOfLastVolume * 1000;
            long permitStartOfFirstVolumeMillis = this.productResult.permitStartOfFirstVolume * 1000;
            permitArea.setText(getString(jp.linebd.lbdmanga.R.string.distribute_duration, new Object[]{DateFormatUtils.formatYmd(getActivity(), new Date(permitStartOfFirstVolumeMillis)), DateFormatUtils.formatYmd(getActivity(), new Date(permitEndOfLastVolumeMillis))}));
            permitArea.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        }
        this.seriesOrderText = (TextView) this.headerView.findViewById(R.id.series_order);
        this.seriesOrderText.setTextColor(this.titleColor);
        this.seriesOrderText.setText(this.oldestFirst ? jp.linebd.lbdmanga.R.string.oldest_first_episode : jp.linebd.lbdmanga.R.string.newest_first_episode);
        // Sort toggle. It ignores taps while a page is loading, so the window cannot change under
        // a pending response.
        this.seriesOrderText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!PeriodicProductDetailFragment.this.loadingEpisodes) {
                    PeriodicProductDetailFragment.this.oldestFirst = !PeriodicProductDetailFragment.this.oldestFirst;
                    // When every page is already loaded the adapter can re-sort locally, otherwise reload from the first page
                    if (PeriodicProductDetailFragment.this.firstLoadedPage != 0 || PeriodicProductDetailFragment.this.lastLoadedPage <= PeriodicProductDetailFragment.this.firstLoadedPage || PeriodicProductDetailFragment.this.hasNextPage) {
                        PeriodicProductDetailFragment.this.savedScrollY = PeriodicProductDetailFragment.this.mChapterList.getScrollY();
                        PeriodicProductDetailFragment.this.firstLoadedPage = 0;
                        PeriodicProductDetailFragment.this.lastLoadedPage = 0;
                        PeriodicProductDetailFragment.this.hasNextPage = false;
                        PeriodicProductDetailFragment.this.loadEpisodes(PeriodicProductDetailFragment.this.lastLoadedPage + 1, true);
                    } else {
                        PeriodicProductDetailFragment.this.currentAdapter().setAscending(PeriodicProductDetailFragment.this.oldestFirst);
                    }
                    PeriodicProductDetailFragment.this.seriesOrderText.setText(PeriodicProductDetailFragment.this.oldestFirst ? jp.linebd.lbdmanga.R.string.oldest_first_episode : jp.linebd.lbdmanga.R.string.newest_first_episode);
                    // The new order is saved per product, so onCreate and the next rebuilding
                    // applyResult read it back.
                    SortOrderUtil.setSortOrder(PeriodicProductDetailFragment.this.getActivity(), PeriodicProductDetailFragment.this.productId, PeriodicProductDetailFragment.this.oldestFirst);
                    LineAnalyticsUtil.ParamBuilder commonParams = new LineAnalyticsUtil.ParamBuilder();
                    commonParams.setScreen("description_periodic").setMenu("description_periodic_button").setClickTarget("sort");
                    LineAnalyticsUtil.trackClick(commonParams.params);
                }
            }
        });
        // Both header icons receive a ColorDrawable of titleColor plus a masked image resource, so
        // their colour follows the product theme.
        this.chargeHelpIcon = (ImageMaskedImageView) this.headerView.findViewById(R.id.charge_help);
        this.chargeHelpIcon.setImageDrawable(new ColorDrawable(this.titleColor));
        this.chargeHelpIcon.setMaskedImageResource(jp.linebd.lbdmanga.R.drawable.icon_charge_help);
        this.seriesOrderIcon = (ImageMaskedImageView) this.headerView.findViewById(R.id.series_order_icon);
        this.seriesOrderIcon.setImageDrawable(new ColorDrawable(this.titleColor));
        this.seriesOrderIcon.setMaskedImageResource(jp.linebd.lbdmanga.R.drawable.icon_free_listing);
        TextView listText = (TextView) this.headerView.findViewById(R.id.series_title);
        if (listText != null) {
            listText.setTextColor(this.titleColor);
        }
        // The same charge binding is applied to the floating header in bindFloatingHeader.
        bindChargeArea(this.headerView);
        // Matches the rule in loadEpisodes: the header shows only when page 0 is the start of the
        // list and it holds items.
        if (this.firstLoadedPage == 0 && currentAdapter().getCount() > 0) {
            this.headerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Prefers thumbnailPeriodicSquare1 and falls back to thumbnail when it is empty. A missing
     * background color string or one Color.parseColor rejects gives 0, which is fully transparent.
     */
    private void loadThumbnail() {
        int backgroundColor;
        if (this.product.thumbnailPeriodicSquare1BackgroundColor != null) {
            try {
                backgroundColor = Color.parseColor(this.product.thumbnailPeriodicSquare1BackgroundColor);
            } catch (Exception e) {
                backgroundColor = 0;
            }
        } else {
            backgroundColor = 0;
        }
        ImageView thumbnailView = (ImageView) this.backgroundHeaderView.findViewById(R.id.thumbnail);
        String thumbnailImage = TextUtils.isEmpty(this.product.thumbnailPeriodicSquare1) ? this.product.thumbnail : this.product.thumbnailPeriodicSquare1;
        // When both image strings are empty nothing is loaded and the placeholder color is not
        // applied.
        if (!TextUtils.isEmpty(thumbnailImage)) {
            thumbnailView.setBackgroundColor(backgroundColor);
            LineManga.getPicasso().load(thumbnailImage).into(thumbnailView, new ThumbnailCallback(getActivity(), thumbnailView));
        }
        if (Utils.isTablet(getActivity())) {
            this.backgroundHeaderView.findViewById(R.id.cover_for_tablet).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requests one page. A call made while another request is in flight is dropped, not queued,
     * including one from applyResult. The response is placed by comparing its page with the
     * window, not by which trigger asked for it.
     */
    private void loadEpisodes(int page, final boolean scrollToBottom) {
        if (!this.loadingEpisodes) {
            showProgressView();
            this.loadingEpisodes = true;
            // The sort flag is 0 for oldest first and 1 otherwise. The fourth argument, 90, is the
            // same number applyResult passes to getLastReadIndex.
            this.periodicApi.getEpisodeList(this.productId, page, !this.oldestFirst ? 1 : 0, 90).enqueue(new DefaultErrorApiCallback() {
                public void success(ApiResponse apiResponse) {
                    ProductWithSeriesListResponse response = (ProductWithSeriesListResponse) apiResponse;
                    super.success(response);
                    // The flag and the progress view are cleared before the attachment check, so a
                    // response arriving after detach does not block later loads.
                    PeriodicProductDetailFragment.this.loadingEpisodes = false;
                    PeriodicProductDetailFragment.this.hideProgress();
                    if (PeriodicProductDetailFragment.this.getActivity() != null && PeriodicProductDetailFragment.this.isAdded()) {
                        ProductWithSeriesListResponse.Result responseResult = response.getResult();
                        int page = responseResult.getPage();
                        boolean prepend = false;
                        // A page at or below firstLoadedPage is prepended, and firstLoadedPage
                        // drops to that page − 1. Only appended pages update hasNextPage, so
                        // prepending never stops bottom paging.
                        if (page <= PeriodicProductDetailFragment.this.firstLoadedPage) {
                            prepend = true;
                            PeriodicProductDetailFragment.this.firstLoadedPage = page - 1;
                        } else {
                            PeriodicProductDetailFragment.this.hasNextPage = responseResult.isHasNext();
                        }
                        // lastLoadedPage only grows. A prepended page leaves it unchanged.
                        if (page > PeriodicProductDetailFragment.this.lastLoadedPage) {
                            PeriodicProductDetailFragment.this.lastLoadedPage = page;
                        }
                        List<BookDTO> bookDTOList = new ArrayList<>();
                        for (Book book : responseResult.getBooks()) {
                            bookDTOList.add(BookDTO.getBookDTO(book));
                        }
                        // An empty page updates only the window counters. Nothing below runs: no
                        // insert, no header change, no last-read jump and no auto-open.
                        if (!CollectionUtils.isEmpty(bookDTOList)) {
                            if (PeriodicProductDetailFragment.this.currentAdapter() != null) {
                                // Captured before the new items are added; the tutorial check
                                // below uses it to detect the first filled page.
                                final boolean wasEmpty = PeriodicProductDetailFragment.this.currentAdapter().isEmpty();
                                if (prepend) {
                                    // Keep the visible item in place after inserting a page above it; tablets show three items per row
                                    int addedRows = bookDTOList.size();
                                    if (Utils.isTablet(PeriodicProductDetailFragment.this.getActivity())) {
                                        addedRows = (addedRows + 2) / 3;
                                    }
                                    // Example: prepending 90 items on a phone with first visible
                                    // position 1 selects position 91. On a tablet, 91 items give
                                    // (91 + 2) / 3 = 31 rows. The top offset of the first child
                                    // after the headers is kept, so the visible content does not
                                    // jump.
                                    int position = PeriodicProductDetailFragment.this.mChapterList.getFirstVisiblePosition() + addedRows;
                                    View first = PeriodicProductDetailFragment.this.mChapterList.getChildAt(PeriodicProductDetailFragment.this.mChapterList.getHeaderViewsCount());
                                    int top = 0;
                                    if (first != null) {
                                        top = first.getTop();
                                    }
                                    int size = bookDTOList.size();
                                    // Each item is inserted at index j, so the new page keeps its
                                    // own order ahead of the existing rows. The background adapter
                                    // notifies once after all inserts instead of once per insert.
                                    PeriodicProductDetailFragment.this.backgroundAdapter.setNotifyOnChange(false);
                                    for (int j = 0; j <= size - 1; j++) {
                                        PeriodicProductDetailFragment.this.currentAdapter().insert(bookDTOList.get(j), j);
                                        PeriodicProductDetailFragment.this.backgroundAdapter.insert(bookDTOList.get(j), j);
                                    }
                                    PeriodicProductDetailFragment.this.backgroundAdapter.setNotifyOnChange(true);
                                    PeriodicProductDetailFragment.this.backgroundAdapter.notifyDataSetChanged();
                                    PeriodicProductDetailFragment.this.mChapterList.setSelectionFromTop(position, top);
                                } else if (scrollToBottom) {
                                    PeriodicProductDetailFragment.this.currentAdapter().setNotifyOnChange(false);
                                    PeriodicProductDetailFragment.this.backgroundAdapter.setNotifyOnChange(false);
                                    PeriodicProductDetailFragment.this.currentAdapter().clear();
                                    PeriodicProductDetailFragment.this.backgroundAdapter.clear();
                                    PeriodicProductDetailFragment.this.currentAdapter().addAll(bookDTOList);
                                    PeriodicProductDetailFragment.this.backgroundAdapter.addAll(bookDTOList);
                                    PeriodicProductDetailFragment.this.backgroundAdapter.setNotifyOnChange(true);
                                    PeriodicProductDetailFragment.this.currentAdapter().setNotifyOnChange(true);
                                    PeriodicProductDetailFragment.this.backgroundAdapter.notifyDataSetChanged();
                                    PeriodicProductDetailFragment.this.currentAdapter().setNotifyOnChange(true);
                                    PeriodicProductDetailFragment.this.currentAdapter().notifyDataSetChanged();
                                    PeriodicProductDetailFragment.this.mChapterList.scrollTo(0, PeriodicProductDetailFragment.this.savedScrollY);
                                } else {
                                    // Plain append for pages after the window.
                                    PeriodicProductDetailFragment.this.currentAdapter().addAll(bookDTOList);
                                    PeriodicProductDetailFragment.this.backgroundAdapter.addAll(bookDTOList);
                                }
                                // The header appears once page 0 is the start of the list and the
                                // adapter has items.
                                if (PeriodicProductDetailFragment.this.firstLoadedPage == 0 && PeriodicProductDetailFragment.this.currentAdapter().getCount() > 0) {
                                    PeriodicProductDetailFragment.this.headerView.setVisibility(View.VISIBLE);
                                }
                                // Jumps once to the last-read volume. Its item index becomes a row
                                // on tablets: index 4 gives 4 / 3 = 1. The row is placed a
                                // third of the screen height from the top after 300 ms.
                                if (PeriodicProductDetailFragment.this.lastReadVolume != null && PeriodicProductDetailFragment.this.lastReadVolume.intValue() >= 0) {
                                    int i = 0;
                                    // Finds the first of the getBookCount items whose volume
                                    // equals lastReadVolume. If none matches, no jump is posted,
                                    // but lastReadVolume still becomes -1 below.
                                    while (i <= PeriodicProductDetailFragment.this.currentAdapter().getBookCount() - 1) {
                                        BookDTO bookDTO = PeriodicProductDetailFragment.this.currentAdapter().getItem(i);
                                        if (bookDTO == null || PeriodicProductDetailFragment.this.lastReadVolume.intValue() != bookDTO.volume) {
                                            i++;
                                            continue;
                                        }
                                        int lastPosition = i;
                                        if (Utils.isTablet(PeriodicProductDetailFragment.this.getActivity())) {
                                            lastPosition = lastPosition / 3;
                                        }
                                        final int finalLastPosition = lastPosition;
                                        PeriodicProductDetailFragment.this.mChapterList.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                PeriodicProductDetailFragment.this.mChapterList.setSelectionFromTop(finalLastPosition, Utils.getScreenHeight(PeriodicProductDetailFragment.this.mChapterList.getContext()) / 3);
                                            }
                                        }, 300);
                                        break;
                                    }
                                    // -1 fails the >= 0 test, so later pages never jump again.
                                    // Only a rebuilding applyResult takes a new value.
                                    PeriodicProductDetailFragment.this.lastReadVolume = -1;
                                    // Block paging until the jump to the last read episode has settled
                                    PeriodicProductDetailFragment.this.loadingEpisodes = true;
                                    // After 500 ms paging is re-enabled, and a 1 px smoothScrollBy
                                    // moves the list so the scroll listener runs its paging checks
                                    // from the new position.
                                    Handler scrollHandler = new Handler();
                                    scrollHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            PeriodicProductDetailFragment.this.loadingEpisodes = false;
                                            PeriodicProductDetailFragment.this.mChapterList.smoothScrollBy(1, 1);
                                        }
                                    }, 500);
                                }
                                // The charge help dialog appears only on phones, the first time a
                                // page lands in an empty list, and only while the
                                // periodic_detail_tutorial pref is false. The pref is set before
                                // the dialog is shown, so it is not shown again.
                                if (wasEmpty && PeriodicProductDetailFragment.this.getActivity() != null && PeriodicProductDetailFragment.this.isAdded() && !PrefUtils.getInstance(PeriodicProductDetailFragment.this.getActivity()).getBooleanPref("periodic_detail_tutorial") && !Utils.isTablet(PeriodicProductDetailFragment.this.getActivity())) {
                                    PrefUtils.getInstance(PeriodicProductDetailFragment.this.getActivity()).setBooleanPref("periodic_detail_tutorial", true);
                                    CommonDialog.DialogBuilder dialogBuilder = new CommonDialog.DialogBuilder(PeriodicProductDetailFragment.this.getActivity());
                                    dialogBuilder.addExtraView(LayoutInflater.from(PeriodicProductDetailFragment.this.getActivity()).inflate(jp.linebd.lbdmanga.R.layout.charge_help_extra_dialog, null), null).hideOkButton().setCancelText(PeriodicProductDetailFragment.this.getString(jp.linebd.lbdmanga.R.string.lm_close));
                                    dialogBuilder.show(PeriodicProductDetailFragment.this.getFragmentManager());
                                }
                                // The auto-open id is cleared after one attempt, even when that
                                // book is not in the page just loaded.
                                if (!TextUtils.isEmpty(PeriodicProductDetailFragment.this.openViewerId)) {
                                    PeriodicProductDetailFragment.this.openBookById(PeriodicProductDetailFragment.this.openViewerId);
                                    PeriodicProductDetailFragment.this.openViewerId = null;
                                }
                            }
                        }
                    }
                }

                public void failure(ApiResponse apiResponse) {
                    super.failure(apiResponse);
                    PeriodicProductDetailFragment.this.loadingEpisodes = false;
                    PeriodicProductDetailFragment.this.hideProgress();
                }
            });
        }
    }

    protected final void toggleSubscribe() {
        // isSubscriptionPending drops further taps until the request returns. Whether delete or
        // create is sent depends on the current isSubscribed.
        if (!this.isSubscriptionPending) {
            this.isSubscriptionPending = true;
            showProgressView();
            (this.isSubscribed ? this.subscriptionApi.deleteProduct(this.productId) : this.subscriptionApi.createOrUpdateProduct(this.productId)).enqueue(new DefaultErrorApiCallback<ApiResponse>() {
                public void success(ApiResponse apiResponse) {
                    super.success(apiResponse);
                    PeriodicProductDetailFragment.this.hideProgress();
                    if (PeriodicProductDetailFragment.this.isAdded() && PeriodicProductDetailFragment.this.getActivity() != null) {
                        // isSubscribed flips only on success and only while attached. refreshTabs
                        // and clearing the pending flag still run when detached.
                        PeriodicProductDetailFragment.this.isSubscribed = !PeriodicProductDetailFragment.this.isSubscribed;
                        PeriodicProductDetailFragment.this.updateSubscribeButton(PeriodicProductDetailFragment.this.subscribeButton);
                        // The first-subscription tip is shown once, guarded by the wish-list tip
                        // preference, and mission updates are checked after each subscribe.
                        if (PeriodicProductDetailFragment.this.isSubscribed && !PrefUtils.getInstance(PeriodicProductDetailFragment.this.getActivity()).isFirstTimeWishListTip()) {
                            PrefUtils.getInstance(PeriodicProductDetailFragment.this.getActivity()).setFirstTimeWishListTip();
                            new AlertDialogHelper(PeriodicProductDetailFragment.this.getActivity()).createOkDialog(PeriodicProductDetailFragment.this.getString(jp.linebd.lbdmanga.R.string.subscribe_tip), null).show(PeriodicProductDetailFragment.this.getChildFragmentManager(), "CommonDialog");
                        }
                        if (PeriodicProductDetailFragment.this.isSubscribed) {
                            PeriodicProductDetailFragment.this.checkMissionUpdates();
                        }
                    }
                    PeriodicProductDetailFragment.this.refreshTabs();
                    PeriodicProductDetailFragment.this.isSubscriptionPending = false;
                }

                public void failure(ApiResponse apiResponse) {
                    super.failure(apiResponse);
                    PeriodicProductDetailFragment.this.hideProgress();
                    PeriodicProductDetailFragment.this.isSubscriptionPending = false;
                }
            });
        }
    }

    /**
     * Books needing purchase confirmation go to purchaseManager, whose listener opens the viewer
     * after a purchase or free read. Any other book is marked read locally, the list is redrawn,
     * and it opens directly.
     */
    private void openBook(BookDTO bookDTO) {
        Book book = bookDTO.getBook();
        if (book.needShowPurchaseConfirm()) {
            this.purchaseManager.selectBook(book);
            return;
        }
        bookDTO.isRead = true;
        currentAdapter().notifyDataSetChanged();
        openBookViewer(book.id);
    }

    /**
     * Rebuilt on each applyResult so it always holds the latest product. It returns early, keeping
     * the old manager, when product is null.
     */
    private void setupPurchaseManager() {
        if (this.product == null) {
            return;
        }
        this.purchaseManager = new PeriodicBookPurchaseManager(getActivity(), this.product, new PeriodicBookPurchaseManager.PeriodicBookUtilListener() {
            // After a purchase the detail is reloaded, and the viewer opens 200 ms later without
            // waiting for that reload to finish.
            public final void onPurchaseSucceeded(final String bookId) {
                PeriodicProductDetailFragment.this.loadDetail();
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        PeriodicProductDetailFragment.this.openBookViewer(bookId);
                    }
                }, 200);
            }

            // After a free read, the first item with this id among getCount items is marked read
            // and the list redrawn. The viewer opens in any case, even when no item matched.
            public final void onFreeRead(final String bookId) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        int i = 0;
                        while (true) {
                            if (i > PeriodicProductDetailFragment.this.currentAdapter().getCount() - 1) {
                                break;
                            }
                            BookDTO bookDTO = PeriodicProductDetailFragment.this.currentAdapter().getItem(i);
                            if (bookDTO != null && bookId.equals(bookDTO.getId())) {
                                bookDTO.isRead = true;
                                PeriodicProductDetailFragment.this.currentAdapter().notifyDataSetChanged();
                                break;
                            }
                            i++;
                        }
                        PeriodicProductDetailFragment.this.openBookViewer(bookId);
                    }
                }, 200);
            }

            // A failed purchase only refreshes the detail, which rebinds the header and charge
            // area.
            public final void onPurchaseFailed() {
                PeriodicProductDetailFragment.this.loadDetail();
            }
        });
    }

    /**
     * The viewer is chosen from two product flags. Private-brand light novels use the novel
     * viewer, other private-brand products the periodic viewer, and everything else the
     * progressive viewer. A viewer screen event with the product and book ids is tracked in every
     * case.
     */
    private void openBookViewer(String bookId) {
        if (this.product.isPrivateBrand) {
            if (this.product.is_light_novel) {
                openNovelViewer(bookId);
            } else {
                openPeriodicViewer(bookId);
            }
        } else {
            openProgressiveViewer(bookId);
        }
        LineAnalyticsUtil.ParamBuilder commonParams = new LineAnalyticsUtil.ParamBuilder();
        commonParams.setMenu("description_periodic").put("item_type", "periodic").setProductId(this.productId).setBookId(bookId);
        LineAnalyticsUtil.trackScreenWithParams("viewer", commonParams.params);
    }

    /**
     * Shared by the list header and the floating header. It does nothing unless the fragment is
     * attached and all four charge views exist in the given header.
     */
    private void bindChargeArea(View header) {
        if (header != null && getActivity() != null && isAdded()) {
            ImageMaskedImageView background = (ImageMaskedImageView) header.findViewById(R.id.charge_background);
            TextView status = (TextView) header.findViewById(R.id.charge_status);
            SectorProgressBar bar = (SectorProgressBar) header.findViewById(R.id.charge_progress);
            View chargeArea = header.findViewById(R.id.charge_area);
            if (background != null && status != null && bar != null && chargeArea != null) {
                chargeArea.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if (PeriodicProductDetailFragment.this.product != null) {
                            View headerView = LayoutInflater.from(PeriodicProductDetailFragment.this.getActivity()).inflate(jp.linebd.lbdmanga.R.layout.periodic_purchase_confirm_header, null);
                            ((TextView) headerView.findViewById(R.id.title)).setText(jp.linebd.lbdmanga.R.string.serial_comic_detail_charge_info_title);
                            ((TextView) headerView.findViewById(R.id.title)).setTextSize(TypedValue.COMPLEX_UNIT_PX, PeriodicProductDetailFragment.this.getResources().getDimensionPixelSize(jp.linebd.lbdmanga.R.dimen.common_dialog_title_text_size));
                            // The charge time is shown in whole hours as waitingTime / 3600.
                            // Example: 86400 s gives 24.
                            String infoText = ("" + PeriodicProductDetailFragment.this.getString(jp.linebd.lbdmanga.R.string.periodic_purchase_charge_time, new Object[]{Integer.valueOf(PeriodicProductDetailFragment.this.product.waitingTime / 3600)})) + "\n";
                            // The seconds left until permitEndOfLastVolume. When that is positive
                            // and below expirationDays in seconds, the hours left are shown
                            // instead of the day count. Example: expirationDays 3 gives 259200 s.
                            // 7200 s left shows 2 hours, while 400000 s left, or none at all,
                            // shows 3 days.
                            long limit = PeriodicProductDetailFragment.this.productResult.permitEndOfLastVolume - (System.currentTimeMillis() / 1000);
                            if (0 < limit && limit < ((long) (PeriodicProductDetailFragment.this.product.expirationDays * 24 * 3600))) {
                                infoText = infoText + PeriodicProductDetailFragment.this.getString(jp.linebd.lbdmanga.R.string.periodic_purchase_read_limitation_time, new Object[]{Integer.valueOf((int) (limit / 3600))});
                            } else {
                                infoText = infoText + PeriodicProductDetailFragment.this.getString(jp.linebd.lbdmanga.R.string.periodic_purchase_read_limitation, new Object[]{Integer.valueOf(PeriodicProductDetailFragment.this.product.expirationDays)});
                            }
                            ((TextView) headerView.findViewById(R.id.subtitle)).setText(infoText);
                            CommonDialog.DialogBuilder dialogBuilder = new CommonDialog.DialogBuilder(PeriodicProductDetailFragment.this.getActivity());
                            dialogBuilder.addExtraView(headerView, null).hideOkButton().setCancelText(PeriodicProductDetailFragment.this.getString(jp.linebd.lbdmanga.R.string.lm_close));
                            dialogBuilder.show(PeriodicProductDetailFragment.this.getFragmentManager());
                            Map<String, String> params = new HashMap<>();
                            params.put("order_by", "charge_info");
                            LineAnalyticsUtil.trackScreenWithParams("description_periodic", params);
                        }
                        LineAnalyticsUtil.ParamBuilder commonParams = new LineAnalyticsUtil.ParamBuilder();
                        commonParams.setScreen("description_periodic").setMenu("description_periodic_button").setClickTarget("information");
                        LineAnalyticsUtil.trackClick(commonParams.params);
                    }
                });
                status.setTextColor(this.titleColor);
                // When no waiting time is left, the progress ring is hidden, the masked full icon
                // is shown, and the method returns before the ring setup.
                if (this.product.getWaitingLeftSecond() == 0) {
                    background.setImageDrawable(new ColorDrawable(this.titleColor));
                    background.setMaskedImageResource(jp.linebd.lbdmanga.R.drawable.icon_charge_over_mask);
                    bar.setVisibility(View.GONE);
                    status.setText(jp.linebd.lbdmanga.R.string.periodic_purchase_charge_finish);
                    return;
                }
                // The mask is cleared first, so the gray icon resource shows unmasked behind the
                // ring.
                background.setMaskedImageDrawable(null);
                background.setImageResource(jp.linebd.lbdmanga.R.drawable.icon_charge_over_gray);
                bar.setVisibility(View.VISIBLE);
                bar.setFgColor(this.titleColor);
                bar.setStrokeWidth(getResources().getDimension(jp.linebd.lbdmanga.R.dimen.circle_progress_charge_width));
                if (this.product.waitingTime != 0) {
                    // Progress = 100 − left × 100 / waitingTime, with a lower bound of 5. Example:
                    // 3600 s left of 14400 gives 75, and 14000 s left gives about 2.8, which
                    // becomes 5. When waitingTime is 0 the ring keeps its previous progress.
                    float progress = 100.0f - (this.product.getWaitingLeftSecond() * 100.0f / this.product.waitingTime);
                    if (progress < 5.0f) {
                        progress = 5.0f;
                    }
                    bar.setProgress(progress);
                }
                // The remaining wait is passed in seconds to formatDurationMinutes for display.
                status.setText(getString(jp.linebd.lbdmanga.R.string.periodic_purchase_charge_time_remain, new Object[]{DateFormatUtils.formatDurationMinutes(getActivity(), this.product.getWaitingLeftSecond())}));
            }
        }
    }

    /**
     * The campaign banner shows only for non-empty campaignText and uses titleColor as its
     * background.
     */
    private void bindCampaign() {
        if (TextUtils.isEmpty(this.productResult.campaignText)) {
            this.mCampaignLayout.setVisibility(View.GONE);
            return;
        }
        ((TextView) this.mCampaignLayout.findViewById(R.id.campaign_text)).setText(this.productResult.campaignText);
        this.mCampaignLayout.setBackgroundColor(this.titleColor);
        this.mCampaignLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Mirrors the list header inside the floating header: charge area, help icon, description and
     * permit dates. A link to the related book list is added only when getRelateds is non-empty.
     */
    private void bindFloatingHeader() {
        if (this.mFloatingHeader != null && this.productResult != null) {
            bindChargeArea(this.mFloatingHeader);
            TextView listText = (TextView) this.mFloatingHeader.findViewById(R.id.series_list);
            ImageMaskedImageView iconView = (ImageMaskedImageView) this.mFloatingHeader.findViewById(R.id.series_list_icon);
            // Without related books, both the link text and its arrow icon are hidden, and no
            // click listener is set.
            if (CollectionUtils.isEmpty(this.productResult.getRelateds())) {
                listText.setVisibility(View.GONE);
                iconView.setVisibility(View.GONE);
            } else {
                listText.setText(jp.linebd.lbdmanga.R.string.periodic_store_book_list);
                listText.setTextColor(this.titleColor);
                iconView.setImageDrawable(new ColorDrawable(this.titleColor));
                iconView.setMaskedImageResource(jp.linebd.lbdmanga.R.drawable.periodic_header_arrow);
                listText.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        BookListFragment fragment = BookListFragment.newPeriodicRelatedInstance(PeriodicProductDetailFragment.this.productId);
                        PeriodicProductDetailFragment.this.showFragment(fragment);
                        LineAnalyticsUtil.ParamBuilder commonParams = new LineAnalyticsUtil.ParamBuilder();
                        commonParams.setScreen("description_periodic").setMenu("description_periodic_button").setClickTarget("series_list");
                        LineAnalyticsUtil.trackClick(commonParams.params);
                    }
                });
            }
            ImageMaskedImageView chargeHelp = (ImageMaskedImageView) this.mFloatingHeader.findViewById(R.id.charge_help);
            chargeHelp.setImageDrawable(new ColorDrawable(this.titleColor));
            chargeHelp.setMaskedImageResource(jp.linebd.lbdmanga.R.drawable.icon_charge_help);
            ((TextView) this.mFloatingHeader.findViewById(R.id.periodic_description)).setText(this.product.periodic_description);
            TextView permitArea = (TextView) this.mFloatingHeader.findViewById(R.id.periodic_permit_area);
            View divider = this.mFloatingHeader.findViewById(R.id.periodic_divider);
            // Uses the same rule as bindHeaderViews: the dates show only when both permit times
            // are positive.
            if (this.productResult.permitEndOfLastVolume <= 0 || this.productResult.permitStartOfFirstVolume <= 0) {
                permitArea.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
                return;
            }
            long permitEndOfLastVolumeMillis = this.productResult.permitEndOfLastVolume * 1000;
            long permitStartOfFirstVolumeMillis = this.productResult.permitStartOfFirstVolume * 1000;
            permitArea.setText(getString(jp.linebd.lbdmanga.R.string.distribute_duration, new Object[]{DateFormatUtils.formatYmd(getActivity(), new Date(permitStartOfFirstVolumeMillis)), DateFormatUtils.formatYmd(getActivity(), new Date(permitEndOfLastVolumeMillis))}));
            permitArea.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sizes a header button from the superclass's cellWidth and iconSize, sets its text size, and
     * fills it with titleColor. It must run after titleColor is settled.
     */
    private void styleButton(Button button) {
        button.getLayoutParams().width = (int) this.cellWidth;
        button.getLayoutParams().height = (int) this.iconSize;
        button.setTextSize(this.textSize);
        button.setBackgroundColor(this.titleColor);
    }

    protected final void onPeriodicItemsLoaded(List<BookDTO> items) {
    }
}
