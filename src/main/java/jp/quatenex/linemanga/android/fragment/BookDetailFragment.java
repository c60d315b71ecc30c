/*
 * Shows the detail screen for one book inside a tab. onResume fetches the book's detail by id,
 * bindBook fills the cover, metadata, price and the purchase, read and wish buttons, and
 * loadBookDetails then fetches reviews, series, recommended and visit-history sections, each bound
 * into its own list or grid. Loaded data is kept in fields that outlive the view, so onCreateView
 * can bind it again when the view is recreated. Shared-element transitions are coordinated through
 * flags on this fragment and on the detail fragment it was opened from: a parent waits for a
 * child's return transition before it rebinds. Scroll changes and a delayed timer report each
 * section's impression once per load, and taps are reported through trackClick.
 */
package jp.quatenex.linemanga.android.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.transition.ChangeBounds;
import android.transition.ChangeTransform;
import android.transition.Transition;
import android.transition.TransitionSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.BulkPurchaseActivity;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.LineMangaBaseTabActivity;
import jp.quatenex.linemanga.android.LineMangaMainActivity;
import jp.quatenex.linemanga.android.ReviewInputActivity;
import jp.quatenex.linemanga.android.adapter.GridSpacingItemDecoration;
import jp.quatenex.linemanga.android.adapter.ListTypeItemAdapter;
import jp.quatenex.linemanga.android.adapter.ReviewAdapter;
import jp.quatenex.linemanga.android.adapter.SimpleRecyclerAdapter;
import jp.quatenex.linemanga.android.api.BookApi;
import jp.quatenex.linemanga.android.api.IineApi;
import jp.quatenex.linemanga.android.api.ReviewApi;
import jp.quatenex.linemanga.android.api.ReviewTopResultResponse;
import jp.quatenex.linemanga.android.api.TagApi;
import jp.quatenex.linemanga.android.api.WishListApi;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.data.BookDetailResult;
import jp.quatenex.linemanga.android.api.BookDTOListResponse;
import jp.quatenex.linemanga.android.api.BookSeriesListResponse;
import jp.quatenex.linemanga.android.api.TagItemListResponse;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.data.MissionSticker;
import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.data.Review;
import jp.quatenex.linemanga.android.dialog.ShareDialog;
import jp.quatenex.linemanga.android.dialog.SimpleProgressDialogFragment;
import jp.quatenex.linemanga.android.download.BookStatusObserver;
import jp.quatenex.linemanga.android.download.SimpleBookStatusListener;
import jp.quatenex.linemanga.android.eventbus.StoreBookPurchaseSuccessEvent;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;
import jp.quatenex.linemanga.android.realm.BookShelfManager;
import jp.quatenex.linemanga.android.realm.object.BookShelfData;
import jp.quatenex.linemanga.android.service.DownloadService;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.ui.CustomGridLayoutManager;
import jp.quatenex.linemanga.android.ui.ImageMaskedImageView;
import jp.quatenex.linemanga.android.ui.ObservableScrollView;
import jp.quatenex.linemanga.android.ui.StrikeThroughTextView;
import jp.quatenex.linemanga.android.utils.AlertDialogHelper;
import jp.quatenex.linemanga.android.utils.BookListCache;
import jp.quatenex.linemanga.android.utils.CheckIntervalBoolean;
import jp.quatenex.linemanga.android.utils.CustomSpannableManager;
import jp.quatenex.linemanga.android.utils.DateFormatUtils;
import jp.quatenex.linemanga.android.utils.DebugLog;
import jp.quatenex.linemanga.android.utils.LineAnalyticsUtil;
import jp.quatenex.linemanga.android.utils.PicassoLoadingViewHoldCallback;
import jp.quatenex.linemanga.android.utils.PrefUtils;
import jp.quatenex.linemanga.android.utils.PurchaseAnimationUtils;
import jp.quatenex.linemanga.android.utils.ShareUtil;
import jp.quatenex.linemanga.android.utils.ThumbnailsUtil;
import jp.quatenex.linemanga.android.utils.Utils;
import jp.wasabeef.blurry.Blurry;

/**
 * The fragment receives share-target choices from ShareDialog through ShareDialog.Listener. As a
 * SimpleBookStatusListener it gets status changes from the BookStatusObserver created in onCreate,
 * which refresh the read button.
 */
@SuppressLint("DefaultLocale")
public class BookDetailFragment extends BaseInTabFragment implements ShareDialog.Listener, SimpleBookStatusListener {

    /**
     * Clickable container that acts as the buy button; bindPrice looks up its two price texts by
     * id inside it.
     */
    private View buyButtonLayout;
    private Button wishButton;
    /**
     * Set while a wish-list request is in flight. Both wish buttons ignore taps while it is true,
     * and updateWishList refuses to start a second request.
     */
    boolean isWishListUpdating;
    /**
     * Grid column count from Utils.getGridColumnCount. It also caps how many series and history
     * books are shown, and sets the row length used for recommendations.
     */
    private int columnCount;
    ListView reviewListView;
    private RecyclerView recommendRecyclerView;
    private RecyclerView seriesRecyclerView;
    private RecyclerView historyRecyclerView;
    private ReviewAdapter reviewAdapter;
    private SimpleRecyclerAdapter seriesAdapter;
    private SimpleRecyclerAdapter historyAdapter;
    private SimpleRecyclerAdapter recommendAdapter;
    private TextView reviewCountText;
    View showAllReviewsButton;
    private TextView reviewEmptyText;
    private TextView permitEndText;
    private View detailButtonBase;
    private ImageView shareButton;
    private TextView purchaseLimitLabel;
    /**
     * Becomes true once a detail response with a non-periodic book arrives. onResume then rebinds
     * the current book at once, while the fresh request runs in the background.
     */
    boolean isDetailLoaded;
    /**
     * Starts as a stub holding only the id from the arguments. It is replaced by the server's book
     * in bindBook, or in onResume's deferred branch while a return transition is pending.
     */
    Book book;
    /**
     * Section data from the last successful loads. It is kept across view destruction so
     * onCreateView can bind it again without new requests; null means not loaded yet.
     */
    private ReviewTopResultResponse.Result reviewResult;
    private List<Book> seriesBooks;
    private List<Book> recommendBooks;
    /**
     * Per-section loading guards, set before a request and cleared in both success and failure, so
     * repeated loadBookDetails calls do not stack requests.
     */
    boolean isReviewLoading;
    boolean isSeriesLoading;
    boolean isRecommendLoading;
    private View rootView;
    private View bookImageBorder;
    View emptyView;
    /**
     * Created lazily on the first vertical scroll change; it throttles how often scrolling
     * triggers sendImpressions.
     */
    private CheckIntervalBoolean impressionInterval;
    /**
     * Detail fragment this one was opened from, passed to newInstance. handleBackPressed uses it
     * only to set that fragment's return-transition flags.
     */
    private BookDetailFragment previousFragment;
    // series, recommend and history impressions already sent
    private boolean[] impressionSent;
    private BookStatusObserver bookStatusObserver;
    boolean isHistoryLoading;
    private List<BookDTO> historyBooks;
    boolean isIineUpdating;
    Review iineTargetReview;
    boolean isDetailLoading;
    DateFormat dateFormat;
    /**
     * Last detail response body. Besides the book, it supplies the campaign end date and the
     * mission sticker read in bindBook and updateCampaignDate.
     */
    BookDetailResult.Result detailResult;
    private ProgressBar progressBar;
    private ViewGroup seriesLayout;
    private ViewGroup historyLayout;
    private ViewGroup recommendLayout;
    ObservableScrollView scrollView;
    private ImageView bookImage;
    private ImageView largeBookImage;
    private ImageView blurImage;
    private ImageView animationImage;
    private RelativeLayout animationImageLayout;
    private Button browseButton;
    private Button wishButtonSecond;
    private View buttonDivider;
    private Button readButton;
    /**
     * Last scroll offsets, recorded by the scroll listener. bindBook scrolls back to them on the
     * next pre-draw, so rebinding or recreating the view keeps the reading position.
     */
    private int scrollX = 0;
    private int scrollY = 0;
    private ShareDialog shareDialog = null;
    /**
     * Id of a book to open automatically once it is bound. It is set only on first creation with
     * is_open_dialog_flag, and cleared when used, when the request fails, or when the result is
     * empty.
     */
    String pendingBookId = null;
    IineApi iineApi = LineManga.createApi(IineApi.class);
    private BookApi bookApi = LineManga.createApi(BookApi.class);
    private TagApi tagApi = LineManga.createApi(TagApi.class);
    ReviewApi reviewApi = LineManga.createApi(ReviewApi.class);
    private WishListApi wishListApi = LineManga.createApi(WishListApi.class);
    /**
     * True when onCreate finds a TransitionSet enter transition. In that case hiding the progress
     * bar and showing the cover border wait for the transition to end.
     */
    boolean hasEnterTransition = false;
    boolean isEnterTransitionFinished = false;
    /**
     * These two flags are written on a parent by its child's handleBackPressed. While the parent
     * is waiting and the transition has not finished, its detail response only stores the book and
     * does not bind it.
     */
    boolean isWaitingReturnTransition = false;
    boolean isReturnTransitionFinished = false;
    /**
     * Bitmap of the tapped cover, shown immediately so the shared element has content before any
     * network image loads.
     */
    private Bitmap transitionBitmap = null;
    /**
     * Last measured review list height, applied before the next measurement so the list keeps its
     * size between binds; it is 0 until the first measurement.
     */
    int reviewListHeight = 0;

    /**
     * Plain open with no shared element, no auto-open and no parent fragment.
     */
    public static BookDetailFragment newInstance(String bookId) {
        return newInstance(bookId, null, false, false, null);
    }

    public static BookDetailFragment newInstance(String bookId, View transitionView) {
        return newInstance(bookId, transitionView, false, false, null);
    }

    /**
     * With openDialog true, onCreate records the id as pending, and handlePendingBook reads or
     * opens the book after the first bind.
     */
    public static BookDetailFragment newInstance(String bookId, boolean openDialog) {
        return newInstance(bookId, null, false, openDialog, null);
    }

    /**
     * Full factory. The book id always goes into the arguments. Shared-element data is added only
     * when a transitionView is given, and the parent is kept as a field, not in the Bundle.
     */
    public static BookDetailFragment newInstance(String bookId, View transitionView, boolean unset, boolean openDialog, BookDetailFragment parent) {
        BookDetailFragment fragment = new BookDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("BOOK_ID", bookId);
        // The source view's transition name and pixel size are stored so that onCreateView can
        // reuse the name and size the cover with the same aspect ratio.
        if (transitionView != null) {
            bundle.putSerializable("TRANSITION_NAME", ViewCompat.getTransitionName(transitionView));
            bundle.putInt("BOOK_WIDTH", transitionView.getWidth());
            bundle.putInt("BOOK_HEIGHT", transitionView.getHeight());
            // From Lollipop, bounds and transform changes animate the cover. With unset the return
            // transition is cleared, so going back has no shared-element animation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                TransitionSet tansitionSet = new TransitionSet();
                tansitionSet.addTransition(new ChangeBounds());
                tansitionSet.addTransition(new ChangeTransform());
                fragment.setSharedElementEnterTransition(tansitionSet);
                if (unset) {
                    fragment.setSharedElementReturnTransition(null);
                }
            }
            // A bitmap is captured only when the source is an ImageView holding a BitmapDrawable;
            // any other drawable leaves transitionBitmap null.
            if (transitionView instanceof ImageView) {
                ImageView iv = (ImageView) transitionView;
                if (iv.getDrawable() instanceof BitmapDrawable) {
                    fragment.transitionBitmap = ((BitmapDrawable) iv.getDrawable()).getBitmap();
                }
            }
        }
        bundle.putBoolean("is_open_dialog_flag", openDialog);
        fragment.setArguments(bundle);
        fragment.previousFragment = parent;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.trace();
        // A missing or empty id shows the default error and calls notifyTabReselected.
        if (getArguments() == null || !getArguments().containsKey("BOOK_ID")) {
            Utils.showDefaultErrorMessage();
            notifyTabReselected();
        }
        String bookId = getArguments().getString("BOOK_ID");
        if (TextUtils.isEmpty(bookId)) {
            Utils.showDefaultErrorMessage();
            notifyTabReselected();
        }
        this.book = new Book();
        this.book.id = bookId;
        // The savedInstanceState check means the automatic open happens only on first creation,
        // not again after the fragment is restored from saved state.
        if (savedInstanceState == null && getArguments().getBoolean("is_open_dialog_flag", false) && this.book != null) {
            this.pendingBookId = this.book.id;
        }
        this.columnCount = Utils.getGridColumnCount(getActivity().getApplicationContext());
        this.reviewAdapter = new ReviewAdapter(getActivity(), jp.linebd.lbdmanga.R.layout.periodic_item_review_list_item, 1);
        // One flag per section: index 0 is series, 1 is recommend and 2 is history, as read in
        // sendImpressions.
        this.impressionSent = new boolean[3];
        // Registered here and unregistered in onDestroy, so download status callbacks cover the
        // fragment's whole life, not just while it is visible.
        this.bookStatusObserver = new BookStatusObserver(this);
        this.bookStatusObserver.register(getActivity());
        // An enter transition exists only when newInstance set one, which needs a transition view.
        // The listener then holds back work until the animation is over.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && getSharedElementEnterTransition() instanceof TransitionSet) {
            final TransitionSet transitionSet = (TransitionSet) getSharedElementEnterTransition();
            this.hasEnterTransition = true;
            transitionSet.addListener(new Transition.TransitionListener() {
                @Override
                public void onTransitionStart(Transition transition) {

                }

                @Override
                public void onTransitionEnd(Transition transition) {
                    // The listener removes itself so it handles only one transition end.
                    transitionSet.removeListener(this);
                    if (BookDetailFragment.this.bookImageBorder != null) {
                        BookDetailFragment.this.bookImageBorder.setVisibility(View.VISIBLE);
                    }
                    BookDetailFragment.this.isEnterTransitionFinished = true;
                    // Progress is hidden here only if the detail already arrived; otherwise the
                    // success callback hides it, because by then isEnterTransitionFinished is
                    // true.
                    if (BookDetailFragment.this.detailResult != null) {
                        BookDetailFragment.this.hideProgress();
                    }
                    BookDetailFragment.this.showDetailViews();
                    BookDetailFragment.this.loadLargeImage();
                    transitionSet.removeListener(this);
                    if (BookDetailFragment.this.scrollView != null) {
                        // The 100 ms delay lets the views shown above lay out before the scroll
                        // view is reset to the top.
                        BookDetailFragment.this.scrollView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BookDetailFragment.this.scrollView.scrollTo(0, 0);
                            }
                        }, 100L);
                    }
                }

                @Override
                public void onTransitionCancel(Transition transition) {
                    // Cancel takes the same route as end, so the detail views and the large image
                    // still appear; it does not show the border or reset the scroll.
                    BookDetailFragment.this.isEnterTransitionFinished = true;
                    if (BookDetailFragment.this.detailResult != null) {
                        BookDetailFragment.this.hideProgress();
                    }
                    BookDetailFragment.this.showDetailViews();
                    BookDetailFragment.this.loadLargeImage();
                }

                @Override
                public void onTransitionPause(Transition transition) {

                }

                @Override
                public void onTransitionResume(Transition transition) {

                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        DebugLog.trace();
        this.rootView = inflater.inflate(jp.linebd.lbdmanga.R.layout.book_detail_main, container, false);
        final View v = this.rootView;
        TextView titleView = (TextView) v.findViewById(jp.quatenex.linemanga.android.R.id.header_center_text_title);
        titleView.setText(jp.linebd.lbdmanga.R.string.book_detail);
        titleView.setVisibility(View.VISIBLE);
        this.purchaseLimitLabel = (TextView) v.findViewById(jp.quatenex.linemanga.android.R.id.purchase_limit_label);
        AppConfig.isFeatureEnabled();
        this.purchaseLimitLabel.setText(getString(jp.linebd.lbdmanga.R.string.purchase_restricted_description_for_gl));
        this.shareButton = (ImageView) v.findViewById(jp.quatenex.linemanga.android.R.id.header_right_image);
        this.shareButton.setImageResource(jp.linebd.lbdmanga.R.drawable.bt_share);
        this.shareButton.setVisibility(View.GONE);
        this.detailButtonBase = v.findViewById(jp.quatenex.linemanga.android.R.id.btn_detail_base);
        this.progressBar = (ProgressBar) v.findViewById(jp.quatenex.linemanga.android.R.id.progress);
        // Hidden at first; onResume shows it while the detail request runs, and the success,
        // failure or empty paths hide it again.
        this.hideProgress();
        this.reviewCountText = (TextView) v.findViewById(jp.quatenex.linemanga.android.R.id.show_more_reviews);
        this.showAllReviewsButton = v.findViewById(jp.quatenex.linemanga.android.R.id.show_all);
        // Posted so that the touch-area expansion runs after the button has been laid out.
        this.showAllReviewsButton.post(new Runnable() {
            @Override
            public void run() {
                int margin = v.getResources().getDimensionPixelSize(jp.linebd.lbdmanga.R.dimen.common_side_margin);
                Utils.expandTouchArea(BookDetailFragment.this.showAllReviewsButton, margin, 0, margin, 0);
            }
        });
        this.showAllReviewsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookDetailFragment.this.openReviews();
            }
        });
        this.reviewCountText.setVisibility(View.GONE);
        this.showAllReviewsButton.setVisibility(View.GONE);
        ImageMaskedImageView showAllArrow = (ImageMaskedImageView) v.findViewById(jp.quatenex.linemanga.android.R.id.show_all_arrow);
        showAllArrow.setImageDrawable(new ColorDrawable(getResources().getColor(jp.linebd.lbdmanga.R.color.black_pure)));
        this.reviewListView = (ListView) v.findViewById(jp.quatenex.linemanga.android.R.id.review_list);
        this.reviewListView.setFocusableInTouchMode(false);
        this.reviewListView.setAdapter(this.reviewAdapter);
        // Tapping any review row opens the full review list, just like the show-all button.
        this.reviewListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BookDetailFragment.this.openReviews();
            }
        });
        View createReviewButton = v.findViewById(jp.quatenex.linemanga.android.R.id.create_review);
        createReviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookDetailFragment.this.startReviewInput();
            }
        });
        // On tablets the create-review button takes the width of three grid items; see
        // getGridItemWidth.
        if (Utils.isTablet(getActivity())) {
            ViewGroup.LayoutParams layoutParams = createReviewButton.getLayoutParams();
            layoutParams.width = this.getGridItemWidth();
        }
        this.reviewEmptyText = (TextView) v.findViewById(jp.quatenex.linemanga.android.R.id.review_list_empty);
        this.reviewListView.setVisibility(View.GONE);
        this.reviewEmptyText.setVisibility(View.GONE);
        // Series, recommend and history each get their own decoration and grid manager with
        // scrolling turned off, so the grids size to their content inside the outer scroll view.
        GridSpacingItemDecoration uiSeriesItemDecoration = new GridSpacingItemDecoration(
                this.columnCount, getResources().getDimensionPixelSize(jp.linebd.lbdmanga.R.dimen.common_grid_vertical_space),
                getResources().getDimensionPixelSize(jp.linebd.lbdmanga.R.dimen.banner_view_pager_margin));
        CustomGridLayoutManager seriesBookLayoutManager = new CustomGridLayoutManager(getActivity(), this.columnCount);
        seriesBookLayoutManager.scrollEnabled = false;
        this.seriesLayout = (ViewGroup) this.rootView.findViewById(jp.quatenex.linemanga.android.R.id.series);
        this.historyLayout = (ViewGroup) this.rootView.findViewById(jp.quatenex.linemanga.android.R.id.history);
        this.seriesRecyclerView = (RecyclerView) this.seriesLayout.findViewById(jp.quatenex.linemanga.android.R.id.item_gridview);
        this.seriesRecyclerView.addItemDecoration(uiSeriesItemDecoration);
        this.seriesRecyclerView.setLayoutManager(seriesBookLayoutManager);

        GridSpacingItemDecoration uiRecommendItemDecoration = new GridSpacingItemDecoration(
                this.columnCount, getResources().getDimensionPixelSize(jp.linebd.lbdmanga.R.dimen.common_grid_vertical_space),
                getResources().getDimensionPixelSize(jp.linebd.lbdmanga.R.dimen.banner_view_pager_margin));
        CustomGridLayoutManager recommendBookLayoutManager = new CustomGridLayoutManager(getActivity(), this.columnCount);
        recommendBookLayoutManager.scrollEnabled = false;
        this.recommendLayout = (ViewGroup) this.rootView.findViewById(jp.quatenex.linemanga.android.R.id.recommend);
        this.recommendRecyclerView = (RecyclerView) this.recommendLayout.findViewById(jp.quatenex.linemanga.android.R.id.item_gridview);
        this.recommendRecyclerView.addItemDecoration(uiRecommendItemDecoration);
        this.recommendRecyclerView.setLayoutManager(recommendBookLayoutManager);

        GridSpacingItemDecoration uiHistoryItemDecoration = new GridSpacingItemDecoration(
                this.columnCount, getResources().getDimensionPixelSize(jp.linebd.lbdmanga.R.dimen.common_grid_vertical_space),
                getResources().getDimensionPixelSize(jp.linebd.lbdmanga.R.dimen.banner_view_pager_margin));
        CustomGridLayoutManager historyBookLayoutManager = new CustomGridLayoutManager(getActivity(), this.columnCount);
        historyBookLayoutManager.scrollEnabled = false;
        this.historyRecyclerView = (RecyclerView) this.historyLayout.findViewById(jp.quatenex.linemanga.android.R.id.item_gridview);
        this.historyRecyclerView.addItemDecoration(uiHistoryItemDecoration);
        this.historyRecyclerView.setLayoutManager(historyBookLayoutManager);

        this.buttonDivider = v.findViewById(jp.quatenex.linemanga.android.R.id.btn_divider);
        this.browseButton = (Button) v.findViewById(jp.quatenex.linemanga.android.R.id.btn_detail_second);
        // All action buttons start hidden; bindBook decides which ones to show from the purchase
        // state.
        this.browseButton.setVisibility(View.GONE);
        this.buttonDivider.setVisibility(View.GONE);
        this.browseButton.setText(jp.linebd.lbdmanga.R.string.browse);
        this.readButton = (Button) v.findViewById(jp.quatenex.linemanga.android.R.id.btn_detail_first);
        this.readButton.setVisibility(View.GONE);
        this.buyButtonLayout = v.findViewById(jp.quatenex.linemanga.android.R.id.btn_detail_ex_base);
        this.buyButtonLayout.setVisibility(View.GONE);
        this.rootView.findViewById(jp.quatenex.linemanga.android.R.id.like).setVisibility(View.GONE);
        this.wishButton = (Button) v.findViewById(jp.quatenex.linemanga.android.R.id.btn_detail_third);
        this.wishButton.setText(jp.linebd.lbdmanga.R.string.wish);
        // The tap flips the wish state locally first and updates the labels at once; if the
        // request fails, updateWishList's failure callback flips it back.
        this.wishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BookDetailFragment.this.isWishListUpdating) {
                    return;
                }
                BookDetailFragment.this.book.setWishList(!BookDetailFragment.this.book.isWishList());
                BookDetailFragment.this.updateWishList(BookDetailFragment.this.book.productId,
                        BookDetailFragment.this.book.isWishList());
                BookDetailFragment.this.updateWishButtons();
            }
        });
        this.wishButton.setVisibility(View.GONE);
        // The second wish button exists only on phones. On tablets wishButtonSecond stays null, so
        // other code checks for tablet or for null before touching it.
        if (!Utils.isTablet(getActivity())) {
            this.wishButtonSecond = (Button) v.findViewById(jp.quatenex.linemanga.android.R.id.btn_detail_third_2);
            this.wishButtonSecond.setText(jp.linebd.lbdmanga.R.string.wish);
            this.wishButtonSecond.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (BookDetailFragment.this.isWishListUpdating) {
                        return;
                    }
                    BookDetailFragment.this.book.setWishList(!BookDetailFragment.this.book.isWishList());
                    BookDetailFragment.this.updateWishList(BookDetailFragment.this.book.productId,
                            BookDetailFragment.this.book.isWishList());
                    BookDetailFragment.this.updateWishButtons();
                }
            });
            this.wishButtonSecond.setVisibility(View.GONE);
        }
        this.scrollView = (ObservableScrollView) v.findViewById(jp.quatenex.linemanga.android.R.id.body);
        this.scrollView.setOnScrollViewListener(new ObservableScrollView.ScrollViewListener() {
            @Override
            public final void onScrollChanged(int scrollX, int scrollY, int oldScrollY) {
                BookDetailFragment.this.scrollX = scrollX;
                BookDetailFragment.this.scrollY = scrollY;
                // Only vertical changes count. When checkInterval() reports true, the current time
                // is stored as lastCheckTime and nothing is sent; otherwise sendImpressions runs.
                if (oldScrollY != scrollY) {
                    if (BookDetailFragment.this.impressionInterval == null) {
                        BookDetailFragment.this.impressionInterval = new CheckIntervalBoolean(1000L);
                    }

                    if (BookDetailFragment.this.impressionInterval.checkInterval()) {
                        BookDetailFragment.this.impressionInterval.lastCheckTime = System.currentTimeMillis();
                        return;
                    }

                    BookDetailFragment.this.sendImpressions();
                }
            }
        });

        this.bookImageBorder = v.findViewById(jp.quatenex.linemanga.android.R.id.bookimg_border);
        this.bookImageBorder.setVisibility(View.INVISIBLE);
        int targetImageWidth;
        // The tablet cover width is a fixed fraction of the screen width; for example, a 1200 px
        // screen gives (int) (1200 * 0.3593) = 431 px.
        if (Utils.isTablet(getActivity())) {
            double screenWidth = Utils.getScreenWidth(getActivity());
            targetImageWidth = (int) (screenWidth * 0.3593);
        } else {
            targetImageWidth = getResources().getDimensionPixelSize(jp.linebd.lbdmanga.R.dimen.book_detail_img_width);
        }
        this.bookImage = (ImageView) v.findViewById(jp.quatenex.linemanga.android.R.id.bookimg);
        this.largeBookImage = (ImageView) v.findViewById(jp.quatenex.linemanga.android.R.id.bookimg_large);
        // Height follows the source view's aspect ratio, computed only when both sizes are
        // non-zero so the division is safe. Example: a 200x300 source and a 400 px target give 300
        // * 400 / 200 = 600 px.
        if (getArguments() != null && getArguments().containsKey("TRANSITION_NAME")
                && getArguments().getInt("BOOK_WIDTH", 0) != 0
                && getArguments().getInt("BOOK_HEIGHT", 0) != 0) {
            ViewCompat.setTransitionName(this.bookImage, getArguments().getString("TRANSITION_NAME"));

            int targetImageHeight = getArguments().getInt("BOOK_HEIGHT") * targetImageWidth / getArguments().getInt("BOOK_WIDTH");

            this.bookImage.getLayoutParams().height = targetImageHeight;
            this.largeBookImage.getLayoutParams().height = targetImageHeight;
        }
        this.bookImage.getLayoutParams().width = targetImageWidth;
        this.largeBookImage.getLayoutParams().width = targetImageWidth;

        // The captured bitmap is set in a posted runnable, after the view is attached, so the
        // shared element shows the same picture while the enter transition runs.
        if (transitionBitmap != null) {
            this.bookImage.postInvalidate();
            this.bookImage.post(new Runnable() {
                @Override
                public void run() {
                    BookDetailFragment.this.bookImage.setImageBitmap(BookDetailFragment.this.transitionBitmap);
                }
            });
        }
        this.animationImage = (ImageView) v.findViewById(jp.quatenex.linemanga.android.R.id.item_image_for_animation);
        this.animationImageLayout = (RelativeLayout) v.findViewById(jp.quatenex.linemanga.android.R.id.bookimg_layout_for_anim);

        if (Utils.isTablet(getActivity())) {
            View titleArea = v.findViewById(jp.quatenex.linemanga.android.R.id.title_area);
            ViewGroup.LayoutParams layoutParams = titleArea.getLayoutParams();
            layoutParams.width = targetImageWidth;
        }

        this.blurImage = (ImageView) v.findViewById(jp.quatenex.linemanga.android.R.id.img_blur);

        this.permitEndText = (TextView) v.findViewById(jp.quatenex.linemanga.android.R.id.permit_end);

        this.emptyView = v.findViewById(jp.quatenex.linemanga.android.R.id.empty_view_base);
        this.emptyView.setVisibility(View.GONE);

        // These binds run for every new view. They redraw any data loaded before the view was
        // destroyed, and a null list just hides its section.
        bindReviews(this.reviewResult);
        bindSeries(this.seriesBooks);
        bindRecommend(this.recommendBooks);
        bindHistory(this.historyBooks);
        return this.rootView;
    }

    @Override
    public void onResume() {
        DebugLog.trace();
        super.onResume();
        // Registered here and unregistered in onPause, so purchase events arrive only while the
        // fragment is resumed.
        EventBus.getDefault().register(this);

        // A periodic book with a product id is shown by PeriodicProductDetailFragment instead of
        // this screen.
        if (book != null && book.is_periodic && !TextUtils.isEmpty(book.productId)) {
            Product product = new Product();
            product.id = book.productId;
            replaceFragment(PeriodicProductDetailFragment.newInstanceForProduct(product));
        }
        else if (book != null) {
            String bookIds = book.id;
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }

            // Each resume starts a new detail request unless one is already running. Clearing
            // impressionSent lets the sections report again after the reload.
            if (!isDetailLoading) {
                isDetailLoading = true;
                impressionSent = new boolean[3];

                bookApi.getLatestUniqueBookDetail(bookIds, 1).enqueue(new DefaultErrorApiCallback<BookDetailResult>() {
                    @Override
                    public void success(BookDetailResult response) {
                        super.success(response);
                        isDetailLoading = false;
                        // The response can arrive after the fragment has been detached; nothing is
                        // bound in that case.
                        if (getActivity() == null || !isAdded()) {
                            return;
                        }
                        detailResult = response.getResult();
                        // A missing result or missing book shows the empty view and drops any
                        // pending auto-open.
                        if (detailResult == null || detailResult.getBook() == null) {
                            pendingBookId = null;
                            showEmptyView();
                            return;
                        }
                        if (detailResult.getBook().is_periodic && !TextUtils.isEmpty(detailResult.getBook().productId)) {
                            Product product = new Product();
                            product.id = detailResult.getBook().productId;
                            replaceFragment(PeriodicProductDetailFragment.newInstanceForProduct(product));
                            return;
                        }
                        isDetailLoaded = true;
                        // With an enter transition still running, hiding the progress bar and
                        // showing the detail views are left to the transition listener in
                        // onCreate.
                        if (isEnterTransitionFinished || !hasEnterTransition) {
                            hideProgress();
                            showDetailViews();
                        }
                        // wait for the return transition of the opened detail before binding
                        if (isWaitingReturnTransition && !isReturnTransitionFinished) {
                            // The book is only stored here. The child's return-transition end
                            // calls loadBookDetails with this stored book once the animation
                            // finishes.
                            book = detailResult.getBook();
                            return;
                        }
                        isWaitingReturnTransition = false;
                        loadBookDetails(detailResult.getBook());
                    }

                    @Override
                    public void failure(ApiResponse response) {
                        super.failure(response);
                        isDetailLoading = false;
                        pendingBookId = null;
                        hideProgress();
                    }
                });
            }
            // When the detail was loaded before, the known book is rebound at once, so the screen
            // is filled while the new request runs.
            if (isDetailLoaded) {
                showDetailViews();
                bindBook(book);
            }
        }
        else {
            // This branch handles a null book.
            Utils.showDefaultError(getActivity());
            notifyTabReselected();
        }
        LineAnalyticsUtil.trackScreen("description_book");
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.bookStatusObserver.unregister();
    }

    @Override
    public final boolean handleBackPressed() {
        // Decides whether going back should animate the cover into the previous screen, and tells
        // the parent detail fragment whether to wait for that animation.
        int[] coordinates = new int[2];
        this.bookImage.getLocationInWindow(coordinates);

        Rect visibleWindow = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleWindow);

        // Top edge of the content area: the top of the visible window frame plus the action bar
        // height.
        int top = visibleWindow.top + getResources().getDimensionPixelSize(jp.linebd.lbdmanga.R.dimen.action_bar_height);
        // Bottom of the cover image in window coordinates, less its vertical padding.
        int imageY = coordinates[1] + this.bookImage.getHeight() - this.bookImage.getPaddingTop()
                        - this.bookImage.getPaddingBottom();

        // When the cover is scrolled up under the header, the return transition is dropped, and
        // the parent is told not to wait, so it binds as soon as its response arrives.
        if (this.bookImage.isShown() && top > imageY) {
            setSharedElementReturnTransition(null);
            if (this.previousFragment != null) {
                this.previousFragment.isWaitingReturnTransition = false;
            }
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && getSharedElementReturnTransition() instanceof TransitionSet) {
            // The large image is hidden so the return animation moves the small cover, which
            // carries the transition name.
            if (largeBookImage != null) {
                largeBookImage.setVisibility(View.INVISIBLE);
            }
            final TransitionSet transitionSet = (TransitionSet) getSharedElementReturnTransition();
            transitionSet.addListener(new Transition.TransitionListener() {
                @Override
                public void onTransitionStart(Transition transition) {
                    // At start the parent is marked unfinished, so a detail response that arrives
                    // during the animation is deferred.
                    if (BookDetailFragment.this.previousFragment != null) {
                        BookDetailFragment.this.previousFragment.isReturnTransitionFinished = false;
                    }
                }

                @Override
                public void onTransitionEnd(Transition transition) {
                    // At the end the parent binds right away if its request is done; otherwise its
                    // success callback binds, because isReturnTransitionFinished is now true.
                    if (BookDetailFragment.this.previousFragment != null) {
                        BookDetailFragment fragment = BookDetailFragment.this.previousFragment;
                        fragment.isReturnTransitionFinished = true;
                        if (!fragment.isDetailLoading) {
                            fragment.isWaitingReturnTransition = false;
                            fragment.loadBookDetails(fragment.book);
                        }
                    }
                    transitionSet.removeListener(this);
                }

                @Override
                public void onTransitionCancel(Transition transition) {

                }

                @Override
                public void onTransitionPause(Transition transition) {

                }

                @Override
                public void onTransitionResume(Transition transition) {

                }
            });

            // Set after the listener is attached; the parent's success callback checks this flag
            // together with isReturnTransitionFinished.
            if (this.previousFragment != null) {
                this.previousFragment.isWaitingReturnTransition = true;
            }
        }

        return super.handleBackPressed();
    }

    public void onEvent(StoreBookPurchaseSuccessEvent event) {
        // A purchase event for this book marks it purchased and rebinds it, so the buttons switch
        // to the read state.
        if (book != null && !TextUtils.isEmpty(book.id) && event != null && book.id.equals(event.bookId)) {
            book.isPurchased = true;
            bindBook(book);
        }
        if (bookImage.getDrawable() != null && animationImage != null && animationImageLayout != null) {
            // The animation thumbnail keeps the cover's aspect ratio. Example: width 100 px and a
            // 200x300 drawable give 300 * 100 / 200 = 150 px height; the layout adds side padding
            // twice to the width, and bottom plus side padding to the height.
            int thumbnailWidth = getActivity().getResources().getDimensionPixelSize(jp.linebd.lbdmanga.R.dimen.purchase_animation_thumbnail_width);
            int thumbnailHeight = bookImage.getDrawable().getIntrinsicHeight() * thumbnailWidth
                            / bookImage.getDrawable().getIntrinsicWidth();

            animationImage.getLayoutParams().width = thumbnailWidth;
            animationImage.getLayoutParams().height = thumbnailHeight;

            int padding = getActivity().getResources().getDimensionPixelSize(jp.linebd.lbdmanga.R.dimen.purchase_animation_thumbnail_padding_side);
            animationImageLayout.getLayoutParams().width = thumbnailWidth + padding * 2;
            int extraPadding = getActivity().getResources().getDimensionPixelSize(jp.linebd.lbdmanga.R.dimen.purchase_animation_thumbnail_padding_bottom);
            animationImageLayout.getLayoutParams().height = thumbnailHeight + extraPadding + padding;
        }
        PurchaseAnimationUtils.playPurchaseAnimation(getActivity(), animationImageLayout);
    }

    private void bindBook(Book newBook) {
        // Nothing binds while the fragment is detached or has no view.
        if (newBook == null || !isAdded()) {
            return;
        }
        this.book = newBook;
        View root = getView();
        if (root == null) {
            return;
        }

        // Set before updateCampaignDate runs near the end of this method, which formats the
        // campaign end date with it.
        this.dateFormat = DateFormatUtils.createMdFormat(getActivity());

        // Every action button and the limit label are reset, then shown again below according to
        // the purchase state.
        this.browseButton.setVisibility(View.GONE);
        this.buttonDivider.setVisibility(View.GONE);
        this.readButton.setVisibility(View.GONE);
        this.buyButtonLayout.setVisibility(View.GONE);

        this.purchaseLimitLabel.setVisibility(View.GONE);
        this.updateWishButtons();
        this.wishButton.setVisibility(View.VISIBLE);

        // The large thumbnail URL is preferred; the single thumbnail field is the fallback.
        String thumbnailUrl = ThumbnailsUtil.getImageUrl(this.book.thumbnails, ThumbnailsUtil.ImageSizeType.LARGE);
        if (TextUtils.isEmpty(thumbnailUrl)) {
            thumbnailUrl = this.book.thumbnail;
        }
        if (!this.book.isNoImage() && !TextUtils.isEmpty(thumbnailUrl)) {
            // With a captured bitmap no network load happens. The blur is posted so it runs after
            // the bitmap is set, and the large image loads on top of it.
            if (transitionBitmap != null) {
                this.bookImage.setImageBitmap(transitionBitmap);
                this.bookImage.post(new Runnable() {
                    @Override
                    public void run() {
                        BookDetailFragment.this.applyBlurBackground(false);
                    }
                });
                this.animationImage.setImageBitmap(transitionBitmap);

                this.loadLargeImage();
            }
            else {
                // Background colour for the loading placeholder, taken from the thumbnails; a
                // fixed default colour is used when none is given.
                String backgroundColor = null;
                if (this.book.thumbnails != null) {
                    backgroundColor = this.book.thumbnails.getBackgroundColor();
                }

                if (TextUtils.isEmpty(backgroundColor)) {
                    backgroundColor = "#FFFFFF";
                }

                // Two loads of the same URL: a fitted one into the cover, whose callback applies
                // the blur, and an unfitted one into the purchase animation image.
                LineManga.getPicasso().load(thumbnailUrl)
                        .fit()
                        .into(bookImage, new PicassoLoadingViewHoldCallbackForBlur(backgroundColor, bookImage));

                bookImage.setVisibility(View.VISIBLE);

                LineManga.getPicasso().load(thumbnailUrl)
                        .into(animationImage, new PicassoLoadingViewHoldCallback(backgroundColor, bookImage));
            }
        }
        else {
            // Books without an image get the default thumbnail in both views, and a posted blur
            // call with noImage true, which paints a flat colour instead of blurring.
            this.bookImage.setImageResource(jp.linebd.lbdmanga.R.drawable.home_store_default_thumbnail1);
            this.animationImage.setImageResource(jp.linebd.lbdmanga.R.drawable.home_store_default_thumbnail1);

            this.bookImage.post(new Runnable() {
                @Override
                public void run() {
                    BookDetailFragment.this.applyBlurBackground(true);
                }
            });
        }
        TextView homeStoreTitle = (TextView) root.findViewById(jp.quatenex.linemanga.android.R.id.title);
        homeStoreTitle.setText(this.book.getDisplayName());

        // The info line is built from the permit date, a clickable author, a clickable magazine
        // and the publisher, with the separator only between non-empty parts. Example: author and
        // publisher alone give author, separator, publisher.
        CustomSpannableManager csm = new CustomSpannableManager();

        String kaigyou = getString(jp.linebd.lbdmanga.R.string.space_for_spannable);

        if (this.book.permitStart != null) {
            String permitText = DateFormatUtils.formatYmdPermit(getActivity(), this.book.permitStart);
            if (!TextUtils.isEmpty(permitText)) {
                csm.appendText(permitText);
            }
        }

        if (!TextUtils.isEmpty(this.book.authorName)) {
            if (!csm.isEmpty()) {
                csm.appendText(kaigyou);
            }

            csm.appendClickableText(this.book.authorName, 0, new CustomSpannableManager.ClickListener() {
                @Override
                public final void onClick2() {
                    BookDetailFragment.this.showFragment(BookListFragment.newAuthorInstance(BookDetailFragment.this.book.authorId, BookDetailFragment.this.book.authorName));
                }
            });
        }

        if (!TextUtils.isEmpty(this.book.magazineName)) {
            if (!csm.isEmpty()) {
                csm.appendText(kaigyou);
            }

            csm.appendClickableText(this.book.magazineName, 0, new CustomSpannableManager.ClickListener() {
                @Override
                public final void onClick2() {
                    BookDetailFragment.this.showFragment(BookListFragment.newMagazineInstance(BookDetailFragment.this.book.magazineId, BookDetailFragment.this.book.magazineName));
                }
            });
        }

        if (!TextUtils.isEmpty(this.book.publisherName)) {
            if (!csm.isEmpty()) {
                csm.appendText(kaigyou);
            }

            csm.appendText(this.book.publisherName);
        }

        TextView tv = (TextView) root.findViewById(jp.quatenex.linemanga.android.R.id.book_info);
        // The info view is hidden when none of the parts had text.
        if (csm.isEmpty()) {
            tv.setVisibility(View.GONE);
        }
        else {
            tv.setVisibility(View.VISIBLE);
            // LinkMovementMethod is needed for the clickable author and magazine spans to receive
            // taps.
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            tv.setText(csm.text);
        }

        TextView serial = (TextView) root.findViewById(jp.quatenex.linemanga.android.R.id.extra_label);
        serial.setVisibility(View.GONE);
        ((RatingBar) root.findViewById(jp.quatenex.linemanga.android.R.id.ratingbar)).setRating(this.book.getFloorValuation());
        root.findViewById(jp.quatenex.linemanga.android.R.id.rating_area).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookDetailFragment.this.openReviews();
            }
        });
        ((TextView) root.findViewById(jp.quatenex.linemanga.android.R.id.valuation_count)).setText(getString(jp.linebd.lbdmanga.R.string.parentheses, Utils.formatNumber(this.book.valuationCount)));

        // There are three button states: purchased shows the read button, buyable shows buy,
        // browse and wish, and neither shows only the purchase-limit label and the wish button.
        if (this.book.isPurchased) {
            buyButtonLayout.setVisibility(View.GONE);
            updatePurchaseButtons();
        }
        else if (this.book.enableBuy) {
            readButton.setVisibility(View.GONE);
            buyButtonLayout.setVisibility(View.VISIBLE);
            this.bindPrice();

            // The buy button first checks distribution and shows an error for undistributed books;
            // otherwise it hands the book to openBook.
            buyButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!BookDetailFragment.this.book.hasDistributed()) {
                        Utils.showNoDistributionError(BookDetailFragment.this.getActivity());
                        return;
                    }

                    BookDetailFragment.this.openBook(BookDetailFragment.this.book);
                }
            });

            // The browse button and divider appear only when a sample book id exists.
            if (!TextUtils.isEmpty(this.book.sampleBookId)) {
                browseButton.setVisibility(View.VISIBLE);
                this.buttonDivider.setVisibility(View.VISIBLE);

                browseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DebugLog.trace();
                        BookDetailFragment.this.onBookOpened(BookDetailFragment.this.book);
                    }
                });
                // On phones the second wish button takes the place of the browse button when there
                // is no sample, and the first one is used when browse is shown.
                if (!Utils.isTablet(getActivity())) {
                    wishButtonSecond.setVisibility(View.GONE);
                    wishButton.setVisibility(View.VISIBLE);
                }
            }
            else if (!Utils.isTablet(getActivity())) {
                wishButtonSecond.setVisibility(View.VISIBLE);
                wishButton.setVisibility(View.GONE);
            }
        }
        else {
            if (this.detailButtonBase != null) {
                this.detailButtonBase.setVisibility(View.GONE);
            }
            this.buyButtonLayout.setVisibility(View.GONE);
            purchaseLimitLabel.setVisibility(View.VISIBLE);
            // When the book can be neither read nor bought, the tablet wish button is sized to the
            // three-column grid width.
            if (this.wishButton != null && Utils.isTablet(getActivity())) {
                this.wishButton.getLayoutParams().width = this.getGridItemWidth();
                wishButton.setLayoutParams(new LinearLayout.LayoutParams(
                        this.getGridItemWidth(),
                        this.wishButton.getLayoutParams().height));
            }
        }

        this.updateCampaignDate();

        View campaign = root.findViewById(jp.quatenex.linemanga.android.R.id.campaign);
        campaign.setVisibility(View.GONE);
        final View stampCampaign = root.findViewById(jp.quatenex.linemanga.android.R.id.stampcampaign);
        // The sticker campaign block is shown only when the detail carries a mission sticker; its
        // key visual loads with a progress view and is hidden when the URL is empty.
        if (this.detailResult != null && this.detailResult.getMissionSticker() != null) {
            MissionSticker ms = this.detailResult.getMissionSticker();

            TextView explanation = (TextView) stampCampaign.findViewById(jp.quatenex.linemanga.android.R.id.explanation);
            explanation.setText(ms.description);
            ImageView imageView = (ImageView) stampCampaign.findViewById(jp.quatenex.linemanga.android.R.id.stamp);
            if (TextUtils.isEmpty(ms.key_visual_url)) {
                imageView.setVisibility(View.GONE);
            }
            else {
                LineManga.getPicasso().load(ms.key_visual_url).into(imageView, new PicassoLoadingViewHoldCallback
                                (stampCampaign.findViewById(jp.quatenex.linemanga.android.R.id.stamp_campaign_image_progress)));
                imageView.setVisibility(View.VISIBLE);
                if (Utils.isTablet(getActivity())) {
                    ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                    layoutParams.width = this.getGridItemWidth();
                }
            }
            View more = stampCampaign.findViewById(jp.quatenex.linemanga.android.R.id.more);
            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BookDetailFragment.this.showFragment(new StickerFragment());
                }
            });
        }
        else {
            stampCampaign.setVisibility(View.GONE);
        }

        TextView info = (TextView) root.findViewById(jp.quatenex.linemanga.android.R.id.info);
        info.setText(this.book.explanation);
        scrollView.setVisibility(View.VISIBLE);
        // Restores the recorded scroll offsets once, on the next pre-draw after binding, then
        // removes the listener.
        scrollView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                scrollView.scrollTo(scrollX, scrollY);
                scrollView.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });
        // Posted so that the author view has been laid out before its touch area is expanded.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                View rootView = getView();
                if (rootView != null) {
                    Utils.expandTouchArea(rootView.findViewById(jp.quatenex.linemanga.android.R.id.author), -5, -15, 15, 15);
                }
            }
        });

        this.setupShareButton();
        // Runs last, so any pending auto-open sees the fully bound book.
        this.handlePendingBook(this.book);
    }

    private void loadLargeImage() {
        // The large image loads only after the enter transition has finished and for books that
        // have an image. An empty large URL means there is nothing to load.
        if (largeBookImage != null && book != null && isEnterTransitionFinished && !book.isNoImage()) {
            final String url = ThumbnailsUtil.getImageUrl(book.thumbnails, ThumbnailsUtil.ImageSizeType.LARGE);
            if (TextUtils.isEmpty(url)) {
                return;
            }

            new Thread(){
                @Override
                public void run() {
                    super.run();
                    try {
                        // Picasso's get() blocks until the image loads, so it runs on a new
                        // thread, and the result is posted back through the view to set the
                        // bitmap.
                        final Bitmap bitmap = LineManga.getPicasso().load(url).get();
                        largeBookImage.post(new Runnable() {
                            @Override
                            public void run() {
                                largeBookImage.setVisibility(View.VISIBLE);
                                largeBookImage.setImageBitmap(bitmap);
                                largeBookImage.postInvalidate();
                            }
                        });
                    } catch (Throwable e) {
                        // Load failures leave the large image as it was; the trace is printed only
                        // in debug builds.
                        if (AppConfig.debugEnabled) {
                            e.printStackTrace();
                        }
                    }
                }
            }.start();
        }
    }

    private void updateCampaignDate() {
        // The end label needs a campaign with a finished-on value; without one it stays hidden.
        if (this.detailResult == null
                || this.detailResult.getCampaign() == null
                || TextUtils.isEmpty(this.detailResult.getCampaign().getFinishedOn())) {
            this.permitEndText.setVisibility(View.GONE);
            return;
        }

        this.permitEndText.setVisibility(View.GONE);
        String date = null;
        try {
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

            // Only the text before the first space is parsed as yyyy-MM-dd, so a value such as
            // "yyyy-MM-dd HH:mm:ss" keeps its date part. A parse failure leaves date null, and the
            // label stays hidden.
            String[] spl = this.detailResult.getCampaign().getFinishedOn().split(" ");
            if (spl.length > 0) {
                Date d = sdf.parse(spl[0]);
                date = dateFormat.format(d);
            }
        }
        catch (Exception e) {
            this.permitEndText.setVisibility(View.GONE);
        }

        if (TextUtils.isEmpty(date)) {
            this.permitEndText.setVisibility(View.GONE);
            return;
        }

        this.permitEndText.setVisibility(View.VISIBLE);
        // The formatted date is inserted into the free_until string.
        String text = getString(jp.linebd.lbdmanga.R.string.free_until, date);
        this.permitEndText.setText(text);
    }

    private void bindPrice() {
        if (book == null || buyButtonLayout == null) {
            return;
        }

        StrikeThroughTextView price1 = (StrikeThroughTextView) buyButtonLayout.findViewById(jp.quatenex.linemanga.android.R.id.btn_detail_ex_text_1);
        price1.setVisibility(View.GONE);
        TextView price2 = (TextView) buyButtonLayout.findViewById(jp.quatenex.linemanga.android.R.id.btn_detail_ex_text_2);
        price2.setVisibility(View.GONE);

        CustomSpannableManager csm = new CustomSpannableManager();
        String strike = null;

        final String PRICE_SEPARATOR = ", ";

        // When selling and regular price are equal, the selling price is shown coloured with no
        // strike. Otherwise the regular price becomes the struck text and the selling price goes
        // first in the second line.
        if (book.sellingPrice == book.regularPrice) {
            final int sellingPriceColor = getResources().getColor(jp.linebd.lbdmanga.R.color.black_btn_txt);
            csm.appendColoredText(Utils.formatNumber(book.sellingPrice), sellingPriceColor);
        }
        else {
            strike = Utils.formatNumber(book.regularPrice);
            csm.appendText(Utils.formatNumber(book.sellingPrice));
        }

        String approximate = null;
        String bonusCoin = null;

        AppConfig.isFeatureEnabled();
        // An approximate local price needs both a local price and a currency code; it is formatted
        // with that currency's formatter.
        if (book.local_price != null
                && !TextUtils.isEmpty(book.currency_code)) {
            approximate = getString(jp.linebd.lbdmanga.R.string.price_approximately,
                    Utils.getCurrencyFormat(book.currency_code).format(book.local_price.doubleValue()));
        }

        if (book.bonusCoin > 0) {
            bonusCoin = getString(jp.linebd.lbdmanga.R.string.bonus_coin_amount, Utils.formatNumber(book.bonusCoin));
        }

        // The bracket part appears only for unpurchased books, as "(approx)", "(bonus)" or
        // "(approx, bonus)", after a separator when a price is already in the text.
        if ((!TextUtils.isEmpty(approximate) || !TextUtils.isEmpty(bonusCoin))
                && !book.isPurchased) {
            if (!csm.isEmpty()) {
                csm.appendText(getString(jp.linebd.lbdmanga.R.string.space_for_spannable));
            }
            csm.appendText("(");
            if (TextUtils.isEmpty(approximate)) {
                csm.appendText(bonusCoin);
                csm.appendText(")");
            }
            else {
                csm.appendText(approximate);
                if (TextUtils.isEmpty(bonusCoin)) {
                    csm.appendText(")");
                }
                else {
                    csm.appendText(PRICE_SEPARATOR);
                    csm.appendText(bonusCoin);
                    csm.appendText(")");
                }
            }
        }

        // Example: regular 400 and selling 300 put the struck "400" in the first text and "300
        // (...)" in the second. Equal prices put the whole text in the first view without the
        // strike.
        if (!TextUtils.isEmpty(strike)) {
            price1.setVisibility(View.VISIBLE);
            price1.setIsShowStrikeThrough(true);
            price1.setText(strike);

            if (!csm.isEmpty()) {
                price2.setVisibility(View.VISIBLE);
                price2.setText(csm.text);
            }
        }
        else if (!csm.isEmpty()) {
            price1.setVisibility(View.VISIBLE);
            price1.setIsShowStrikeThrough(false);
            price1.setText(csm.text);
        }
    }

    private void updatePurchaseButtons() {
        // The read button appears only for purchased books. While DownloadService holds the book
        // id, it shows the downloading label and has no click listener.
        if (book != null && book.isPurchased && readButton != null) {
            readButton.setVisibility(View.VISIBLE);
            if (DownloadService.getInstance() != null
                    && DownloadService.getInstance().hasItem(book.id)) {
                readButton.setText(jp.linebd.lbdmanga.R.string.downloading);
                readButton.setOnClickListener(null);
            }
            else {
                readButton.setText(jp.linebd.lbdmanga.R.string.read);
                readButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Books past their fixed term show an error instead of opening.
                        if (BookDetailFragment.this.book.isPassedFixedTerm) {
                            Utils.showPassedFixedTermError(BookDetailFragment.this.getActivity());
                            return;
                        }
                        BookDetailFragment.this.readBook(BookDetailFragment.this.book);
                    }
                });
            }
            // On phones a purchased book shows the second wish button and hides the first; the
            // else branch does the reverse.
            if (!Utils.isTablet(getActivity())
                    && wishButton != null
                    && wishButtonSecond != null) {
                wishButtonSecond.setVisibility(View.VISIBLE);
                wishButton.setVisibility(View.GONE);
            }
        }
        else {
            if (!Utils.isTablet(getActivity())
                    && wishButton != null
                    && wishButtonSecond != null) {
                wishButtonSecond.setVisibility(View.GONE);
                wishButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setupShareButton() {
        // The share button becomes visible only here, after a book has been bound.
        if (this.shareButton == null) {
            return;
        }
        this.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DebugLog.trace();
                // Sharing needs a distributed book that can be bought; otherwise an error or the
                // share_forbidden dialog is shown.
                if (!BookDetailFragment.this.book.hasDistributed()) {
                    Utils.showNoDistributionError(BookDetailFragment.this.getActivity());
                    return;
                }
                if (!BookDetailFragment.this.book.isEnableBuy()) {
                    new AlertDialogHelper(BookDetailFragment.this.getActivity())
                            .createOkDialog(BookDetailFragment.this.getString(jp.linebd.lbdmanga.R.string.share_forbidden),
                                    null)
                            .show(BookDetailFragment.this.getChildFragmentManager(), "CommonDialog");
                    return;
                }
                // One ShareDialog is created and reused, and it is shown only when its inner
                // dialog is not already showing, so quick repeated taps do not stack dialogs.
                if (BookDetailFragment.this.shareDialog == null) {
                    BookDetailFragment.this.shareDialog = new ShareDialog();
                    BookDetailFragment.this.shareDialog.listener = BookDetailFragment.this;
                }
                ShareDialog dialog = BookDetailFragment.this.shareDialog;
                if (!(dialog.dialog != null && dialog.dialog.isShowing())) {
                    ShareDialog.showOnce(BookDetailFragment.this.getChildFragmentManager(),
                            BookDetailFragment.this.shareDialog);
                }
            }
        });
        this.shareButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 comes from startReviewInput. A cancelled result with key_reject_by_gate
        // resets this tab and switches to the store tab.
        if (requestCode == 0 && resultCode == Activity.RESULT_CANCELED
                && data != null && data.getBooleanExtra("key_reject_by_gate", false)) {
            notifyTabReselected();
            ((LineMangaMainActivity) getActivity()).selectTab(LineMangaBaseTabActivity.TabType.STORE);
            return;
        }
    }

    protected final void bindReviews(ReviewTopResultResponse.Result result) {
        DebugLog.trace();

        if (getActivity() == null || !isAdded()) {
            return;
        }

        this.reviewResult = result;

        // A null result hides the empty text with INVISIBLE, so it keeps its space; an empty list
        // shows the empty text.
        if (result == null || result.getReviews() == null) {
            this.reviewListView.setVisibility(View.GONE);
            this.reviewCountText.setVisibility(View.GONE);
            this.showAllReviewsButton.setVisibility(View.GONE);
            this.reviewEmptyText.setVisibility(View.INVISIBLE);
            return;
        }

        if (result.getReviews().size() <= 0) {
            this.reviewListView.setVisibility(View.GONE);
            this.reviewCountText.setVisibility(View.GONE);
            this.showAllReviewsButton.setVisibility(View.GONE);
            this.reviewEmptyText.setVisibility(View.VISIBLE);
            return;
        }

        int reviewCount = result.getReviewCount();
        this.reviewCountText.setText(getResources().getString(jp.linebd.lbdmanga.R.string.review_count, Utils.formatCountMax9999(reviewCount)));
        this.reviewCountText.setVisibility(View.VISIBLE);
        this.showAllReviewsButton.setVisibility(View.VISIBLE);
        this.reviewAdapter.clear();
        // At most two reviews are added; the loop breaks once the adapter holds two.
        for (Review review : result.getReviews()) {
            this.reviewAdapter.add(review);
            if (this.reviewAdapter.getCount() >= 2) {
                break;
            }
        }
        this.reviewListView.setVisibility(View.VISIBLE);
        this.reviewEmptyText.setVisibility(View.GONE);
        // The list first takes the last measured height, which is 0 the first time, until the
        // layout listener below measures it again.
        ViewGroup.LayoutParams layoutParams = this.reviewListView.getLayoutParams();
        layoutParams.height = this.reviewListHeight;
        this.reviewListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                BookDetailFragment.this.reviewListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // resize the list so that all review items are shown inside the scroll view
                AbsListView listView = BookDetailFragment.this.reviewListView;
                ListAdapter adapter = listView.getAdapter();
                if (adapter != null) {
                    // Each row is measured at the list's inner width with unbounded height, and
                    // dividers are added only between rows. Example: rows of 120 and 140, padding
                    // 8+8 and a 2 px divider give 16+120+140+2 = 278.
                    int width = listView.getMeasuredWidth() - listView.getPaddingLeft() - listView.getPaddingRight();
                    int totalHeight = listView.getPaddingTop() + listView.getPaddingBottom();
                    for (int position = 0; position < adapter.getCount(); position++) {
                        View item = adapter.getView(position, null, listView);
                        if (item instanceof ViewGroup) {
                            item.setLayoutParams(new AbsListView.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        }
                        item.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
                        totalHeight += item.getMeasuredHeight();
                        if (listView instanceof ListView && position > 0) {
                            totalHeight += ((ListView) listView).getDividerHeight();
                        }
                    }
                    ViewGroup.LayoutParams listParams = listView.getLayoutParams();
                    listParams.height = totalHeight;
                    listView.setLayoutParams(listParams);
                    // Stored so the next bind starts at this height instead of collapsing.
                    BookDetailFragment.this.reviewListHeight = totalHeight;
                }
            }
        });
    }

    protected final void openReviews() {
        showFragment(ReviewFragment.newInstance(this.book.id));
    }

    private void bindHistory(List<BookDTO> list) {
        if (!isAdded()) {
            return;
        }
        DebugLog.trace();
        // An empty or null history hides the section.
        if (CollectionUtils.isEmpty(list)) {
            this.historyLayout.setVisibility(View.GONE);
            return;
        }
        this.historyBooks = list;
        List<BookDTO> data = new ArrayList<BookDTO>();
        // The current book is taken off the front of the list. The list is the same object just
        // stored in historyBooks, so the stored copy loses it too.
        if (list.get(0).getBook().id != null && book != null && list.get(0).getBook().id.equals(book.id)) {
            list.remove(0);
        }
        // At most columnCount entries are shown, one row. Example: with 3 columns and 5 entries
        // left, 3 are shown and show-all appears because 5 > 3.
        for (int i = 0; i < list.size() && i <= columnCount - 1; i++) {
            data.add(list.get(i));
        }
        if (data.size() == 0) {
            this.historyLayout.setVisibility(View.GONE);
            return;
        }
        View showAll = this.historyLayout.findViewById(jp.quatenex.linemanga.android.R.id.show_all);
        showAll.setVisibility(View.GONE);
        ImageMaskedImageView homeStoreShowall = (ImageMaskedImageView) this.historyLayout.findViewById(jp.quatenex.linemanga.android.R.id.show_all_arrow);
        homeStoreShowall.setImageDrawable(new ColorDrawable(getResources().getColor(jp.linebd.lbdmanga.R.color.black_pure)));
        // Each section's adapter gets the cover's transition name with its own suffix.
        this.historyAdapter = new SimpleRecyclerAdapter(getActivity(), data, ViewCompat.getTransitionName(this.bookImage) + "_History_");
        this.historyAdapter.itemClickListener = new SimpleRecyclerAdapter.OnItemClickListener() {
            @Override
            public final void onItemClick(int position, BookDTO bookDTO, View view) {
                BookDetailFragment.this.openItem(bookDTO, view, true);
                trackClick("description_book_history", "book", bookDTO.id, null, position);
            }
        };
        this.historyRecyclerView.setAdapter(this.historyAdapter);
        if (list.size() > columnCount) {
            showAll.setVisibility(View.VISIBLE);
            showAll.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    BookDetailFragment.this.showFragment(TagListFragment.newInstanceWithProductId(
                            ListTypeItemAdapter.ListType.BOOK_HISTORY,
                            BookDetailFragment.this.getString(jp.linebd.lbdmanga.R.string.book_read_history), null));
                    trackClick("description_book_history", "list", null, null, 0);
                }
            });
        }
        this.historyLayout.setVisibility(View.VISIBLE);
    }

    private void bindSeries(List<Book> list) {
        if (!isAdded()) {
            return;
        }
        DebugLog.trace();
        this.seriesBooks = list;
        // A null or empty series list hides the section; the list is still stored first, so a
        // later rebind sees the same state.
        if (list == null || list.size() == 0) {
            this.seriesLayout.setVisibility(View.GONE);
            return;
        }
        DebugLog.d("list.size() = " + list.size());
        View showAll = this.seriesLayout.findViewById(jp.quatenex.linemanga.android.R.id.show_all);

        ImageMaskedImageView homeStoreShowall = (ImageMaskedImageView) this.seriesLayout.findViewById(jp.quatenex.linemanga.android.R.id.show_all_arrow);
        homeStoreShowall.setImageDrawable(new ColorDrawable(getResources().getColor(jp.linebd.lbdmanga.R.color.black_pure)));
        showAll.setVisibility(View.GONE);
        List<BookDTO> data = new ArrayList<BookDTO>();
        // At most columnCount books, one row; show-all appears when the full list is longer and
        // opens the product's book list.
        for (int i = 0; i < list.size() && i <= columnCount - 1; i++) {
            data.add(BookDTO.getBookDTO(list.get(i)));
        }

        this.seriesAdapter = new SimpleRecyclerAdapter(getActivity(), data, ViewCompat.getTransitionName(this.bookImage) + "_Series_");
        this.seriesAdapter.itemClickListener = new SimpleRecyclerAdapter.OnItemClickListener() {
            @Override
            public final void onItemClick(int position, BookDTO bookDTO, View view) {
                BookDetailFragment.this.openItem(bookDTO, view, false);
                trackClick("description_book_series", "book", bookDTO.id, null, position);
            }
        };

        this.seriesRecyclerView.setAdapter(this.seriesAdapter);
        if (list.size() > columnCount) {
            showAll.setVisibility(View.VISIBLE);
            showAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BookDetailFragment.this.showFragment(BookListFragment.newProductIdInstance(BookDetailFragment.this.book.productId, BookDetailFragment.this.book.enableBuy));
                    trackClick("description_book_series", "list", null, BookDetailFragment.this.book.productId, 0);
                }
            });
        }
        Button bulkPurchase = (Button) this.seriesLayout.findViewById(jp.quatenex.linemanga.android.R.id.bulk_purchase_button);
        // The bulk purchase button is hidden only when the book cannot be bought; with a null book
        // it is still wired up.
        if (book != null && !book.enableBuy) {
            bulkPurchase.setVisibility(View.GONE);
        }
        else {
            bulkPurchase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DebugLog.trace();
                    BookDetailFragment.this.startActivity(BulkPurchaseActivity.createIntent(BookDetailFragment.this.getActivity(), BookDetailFragment.this.book.productId));
                    trackClick("description_book_series", "list_bulk_purchase", null, BookDetailFragment.this.book.productId, 0);
                }
            });
            if (Utils.isTablet(getActivity())) {
                ViewGroup.LayoutParams layoutParams = bulkPurchase.getLayoutParams();
                layoutParams.width = this.getGridItemWidth();
            }
        }
        this.seriesLayout.setVisibility(View.VISIBLE);
    }

    private void bindRecommend(List<Book> list) {
        DebugLog.trace();

        if (getActivity() == null || !isAdded()) {
            return;
        }

        this.recommendBooks = list;
        if (list == null || list.size() == 0) {
            this.recommendLayout.setVisibility(View.GONE);
            return;
        }
        DebugLog.d("list.size() = " + list.size());
        View showAll = this.recommendLayout.findViewById(jp.quatenex.linemanga.android.R.id.show_all);
        showAll.setVisibility(View.GONE);
        ImageMaskedImageView homeStoreShowall = (ImageMaskedImageView) this.recommendLayout.findViewById(jp.quatenex.linemanga.android.R.id.show_all_arrow);
        homeStoreShowall.setImageDrawable(new ColorDrawable(getResources().getColor(jp.linebd.lbdmanga.R.color.black_pure)));
        List<BookDTO> data = new ArrayList<BookDTO>();

        // Tablets show one row and phones two. Example: on a phone with 3 columns max is 5,
        // indices 0 to 5 give 6 books, and show-all appears from 7 books.
        int max = Utils.isTablet(getActivity()) ? columnCount - 1 : columnCount * 2 - 1;
        for (int i = 0; i < list.size() && i <= max; i++) {
            data.add(BookDTO.getBookDTO(list.get(i)));
        }
        // Show-all appears when there are more books than the rows shown on this device type.
        if (list.size() > max + 1) {
            showAll.setVisibility(View.VISIBLE);
            showAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Show-all does nothing without a product id, since the list it opens is keyed
                    // by product.
                    if (book != null && !TextUtils.isEmpty(book.productId)) {
                        BookDetailFragment.this.showFragment(TagListFragment.newInstanceWithProductId(
                                ListTypeItemAdapter.ListType.BOOK_RECOMMEND_BY_PRODUCT_ID,
                                BookDetailFragment.this.getString(jp.linebd.lbdmanga.R.string.also_purchased),
                                BookDetailFragment.this.book.productId));
                        trackClick("description_book_item_recommend", "list", null, BookDetailFragment.this.book.productId, 0);
                    }
                }
            });
        }

        this.recommendAdapter = new SimpleRecyclerAdapter(getActivity(), data, ViewCompat.getTransitionName(this.bookImage) + "_Recommend_");
        this.recommendAdapter.itemClickListener = new SimpleRecyclerAdapter.OnItemClickListener() {
            @Override
            public final void onItemClick(int position, BookDTO bookDTO, View view) {
                BookDetailFragment.this.openItem(bookDTO, view, false);
                trackClick("description_book_item_recommend", "book", bookDTO.id, null, position);
            }
        };
        this.recommendRecyclerView.setAdapter(this.recommendAdapter);
        this.recommendLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onTalkSelected() {
        // Each share target passes the item type BOOK and the current book id to the matching
        // ShareUtil method.
        new ShareUtil(getActivity()).shareToLineTalk(ItemType.BOOK, this.book.id, getFragmentManager());
    }

    @Override
    public final void onTimelineSelected() {
        new ShareUtil(getActivity()).shareToLineTimeline(ItemType.BOOK, this.book.id, getFragmentManager());
    }

    @Override
    public final void onTwitterSelected() {
        new ShareUtil(getActivity()).shareToTwitter(ItemType.BOOK, this.book.id, getFragmentManager());
    }

    @Override
    public final void onFacebookSelected() {
        new ShareUtil(getActivity()).shareToFacebook(ItemType.BOOK, this.book.id, getFragmentManager());
    }

    final void updateWishButtons() {
        // The second button's label is set only on phones, where that button exists.
        if (wishButton == null) {
            return;
        }
        if (book.isWishList()) {
            wishButton.setText(jp.linebd.lbdmanga.R.string.unwish);
            if (!Utils.isTablet(getActivity())) {
                wishButtonSecond.setText(jp.linebd.lbdmanga.R.string.unwish);
            }
        }
        else {
            wishButton.setText(jp.linebd.lbdmanga.R.string.wish);
            if (!Utils.isTablet(getActivity())) {
                wishButtonSecond.setText(jp.linebd.lbdmanga.R.string.wish);
            }
        }
    }

    private void handlePendingBook(final Book target) {
        // opens the book that was requested when this fragment was created
        if (pendingBookId == null || target == null) {
            return;
        }
        // A book past its fixed term shows the error, and the pending id is dropped without
        // opening anything.
        if (this.book.isPassedFixedTerm && getActivity() != null) {
            Utils.showPassedFixedTermError(getActivity());
            pendingBookId = null;
            return;
        }
        if (pendingBookId.equals(target.id)) {
            // Posted so that navigation runs after the current bind has finished. A purchased book
            // is read, and any other book goes to openBook.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (target.isPurchased) {
                        BookDetailFragment.this.readBook(target);
                        return;
                    }
                    BookDetailFragment.this.openBook(target);
                }
            });
            // Cleared right away, so a later bind of the same book does not open it again.
            pendingBookId = null;
        }
    }

    final void hideProgress() {
        if (progressBar == null) {
            return;
        }
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public final void onBookStatusChanged(Book changedBook) {
        // Only changes to this book refresh the read button, for example to switch between the
        // downloading and read labels.
        if (book != null && changedBook != null
                && !TextUtils.isEmpty(book.id) && book.id.equals(changedBook.id)) {
            updatePurchaseButtons();
        }
    }

    private int getGridItemWidth() {
        // Width of three grid items plus the two gaps between them, with phones dividing the width
        // by 3 columns and tablets by 5. Example: a 1600 px tablet, 32 px margins and 16 px
        // spacing give (1536 - 64) / 5 * 3 + 32 = 915 px; on a phone the result equals the full
        // inner width.
        float sideMargin = getResources().getDimension(jp.linebd.lbdmanga.R.dimen.common_side_margin);
        float contentSpacing = getResources().getDimension(jp.linebd.lbdmanga.R.dimen.banner_view_pager_margin);
        float totalWidth = Utils.getScreenWidth(getActivity()) - sideMargin * 2.0F;

        float columnCount = Utils.isTablet(getActivity()) ? 5.0F : 3.0F;
        return (int) ((totalWidth - (columnCount - 1.0F) * contentSpacing) / columnCount * 3.0F + contentSpacing * 2.0F);
    }

    final void showDetailViews() {
        this.rootView.findViewById(jp.quatenex.linemanga.android.R.id.book_details).setVisibility(View.VISIBLE);
        this.rootView.findViewById(jp.quatenex.linemanga.android.R.id.bookdescription).setVisibility(View.VISIBLE);
    }

    /**
     * Binds the book, then loads top reviews, series, recommend and history. Each loader is guarded
     * by its own flag so repeated calls do not stack requests. Impressions are checked 1 s later,
     * after the sections have had time to lay out.
     */
    final void loadBookDetails(Book target) {
        bindBook(target);

        // The delay gives the sections time to lay out before their visibility is checked.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                sendImpressions();
            }
        }, 1000L);

        if (!isReviewLoading) {
            isReviewLoading = true;
            reviewApi.getBookReviewTopList(book.id).enqueue(new DefaultErrorApiCallback<ReviewTopResultResponse>() {
                @Override
                public void success(ReviewTopResultResponse response) {
                    super.success(response);
                    bindReviews(response.getResult());
                    isReviewLoading = false;
                }

                @Override
                public void failure(ApiResponse response) {
                    super.failure(response);
                    isReviewLoading = false;
                }
            });
        }
        if (!isSeriesLoading) {
            isSeriesLoading = true;

            // The cache key joins the class name, a tag for the call and the book id, so each
            // book's series list is cached on its own.
            final String key = String.format("%s.%s", getClass().getName() + "getSeriesBookList", book.id);
            final BookListCache cache = BookListCache.getInstance();
            List<Book> list = cache.get(key);

            if (list != null) {
                bindSeries(list);
                isSeriesLoading = false;
            } else {
                bookApi.getSeriesBookList(book.id).enqueue(new DefaultErrorApiCallback<BookSeriesListResponse>() {
                    @Override
                    public void success(BookSeriesListResponse response) {
                        super.success(response);
                        List<Book> result = response.getResult().getBooks();
                        if (result != null) {
                            // Only a non-null result is cached; a null result still goes to
                            // bindSeries, which hides the section.
                            cache.put(key, result);
                        }
                        bindSeries(result);
                        isSeriesLoading = false;
                    }

                    @Override
                    public void failure(ApiResponse response) {
                        super.failure(response);
                        isSeriesLoading = false;
                    }
                });
            }
        }
        if (!isRecommendLoading) {
            isRecommendLoading = true;

            // Recommendations are keyed by the product id, not the book id, so books of one
            // product share the cached list.
            final String key = String.format("%s.%s", getClass().getName() + "postRecommendBookList", book.productId);
            final BookListCache cache = BookListCache.getInstance();
            List<Book> list = cache.get(key);

            if (list != null) {
                bindRecommend(list);
                isRecommendLoading = false;
            }
            else {
                tagApi.getRecommendListByProduct(1, book.productId).enqueue(new DefaultErrorApiCallback<TagItemListResponse>() {
                    @Override
                    public void success(TagItemListResponse response) {
                        super.success(response);
                        List<Book> result = new ArrayList<Book>();
                        // Items without a book are skipped; the built list is never null, so even
                        // an empty list is cached.
                        for (BookDTO dto : response.getResult().getItems()) {
                            if (dto.getBook() != null) {
                                result.add(dto.getBook());
                            }
                        }
                        if (result != null) {
                            cache.put(key, result);
                        }
                        bindRecommend(result);
                        isRecommendLoading = false;
                    }

                    @Override
                    public void failure(ApiResponse response) {
                        super.failure(response);
                        isRecommendLoading = false;
                    }
                });
            }
        }

        if (!isHistoryLoading) {
            isHistoryLoading = true;

            // Visit history is requested every time and is not cached.
            bookApi.getBookVisitHistory(1).enqueue(new DefaultErrorApiCallback<BookDTOListResponse>() {
                @Override
                public void success(BookDTOListResponse response) {
                    super.success(response);
                    if (response.getResult() != null) {
                        bindHistory(response.getResult().getBooks());
                    }
                    isHistoryLoading = false;
                }

                @Override
                public void failure(ApiResponse response) {
                    super.failure(response);
                    isHistoryLoading = false;
                }
            });
        }
    }

    private void updateWishList(String productId, final boolean isWishList) {
        // The request goes out only when none is running. A non-cancelable progress dialog blocks
        // the screen until success or failure dismisses it.
        DebugLog.d("productId:%s is_wish_list%s", productId, Boolean.valueOf(isWishList));
        if (!isWishListUpdating) {
            isWishListUpdating = true;
            DebugLog.trace();
            SimpleProgressDialogFragment progressDialog = SimpleProgressDialogFragment.newInstance();
            progressDialog.setCancelable(false);
            progressDialog.show(getFragmentManager(), SimpleProgressDialogFragment.class.getSimpleName());
            (isWishList ? wishListApi.createOrUpdateWishList(productId) : wishListApi.deleteWishList(productId))
                    .enqueue(new DefaultErrorApiCallback<ApiResponse>() {
                        @Override
                        public void success(ApiResponse apiResponse) {
                            super.success(apiResponse);
                            dismissSimpleProgressDialog();
                            isWishListUpdating = false;
                        }

                        @Override
                        public void failure(ApiResponse apiResponse) {
                            super.failure(apiResponse);
                            if (book != null) {
                                // On failure the local wish state is set back to its value before
                                // the tap, and the labels are refreshed.
                                book.setWishList(!isWishList);
                                updateWishButtons();
                            }
                            dismissSimpleProgressDialog();
                            isWishListUpdating = false;
                        }
                    });
        }
    }

    private void sendImpressions() {
        // An impression for a section is sent at most once per load, and only when the section is
        // visible, its data is loaded, and its top and bottom lie between the scroll offset and
        // the offset plus the screen height.
        if (getActivity() == null || !isAdded()) {
            return;
        }
        try {
            int screenHeight = Utils.getScreenHeight(getActivity());
            int currentScrollY = scrollView.getScrollY();
            if (seriesLayout != null && seriesLayout.getVisibility() == View.VISIBLE && !impressionSent[0]
                    && seriesBooks != null
                    && seriesLayout.getTop() > currentScrollY
                    && seriesLayout.getBottom() < currentScrollY + screenHeight) {
                impressionSent[0] = true;
                LineAnalyticsUtil.ItemListBuilder ib = new LineAnalyticsUtil.ItemListBuilder();
                // The series report covers up to 3 books on phones and 5 on tablets, whatever the
                // column count.
                for (int i = 0; i < (Utils.isTablet(getActivity()) ? 5 : 3) && i < seriesBooks.size(); i++) {
                    ib.addItem(i, "book_id", seriesBooks.get(i).id);
                }
                LineAnalyticsUtil.ParamBuilder paramBuilder = new LineAnalyticsUtil.ParamBuilder();
                paramBuilder.setScreen("description_book").setMenu("description_book_series").setItemList(ib.toString());
                LineAnalyticsUtil.trackImpression(paramBuilder.params);
            }

            if (recommendLayout != null && recommendLayout.getVisibility() == View.VISIBLE && !impressionSent[1]
                    && recommendBooks != null
                    && recommendLayout.getTop() > currentScrollY
                    && recommendLayout.getBottom() < currentScrollY + screenHeight) {
                impressionSent[1] = true;
                LineAnalyticsUtil.ItemListBuilder ib = new LineAnalyticsUtil.ItemListBuilder();
                // The recommend report covers up to 6 books on phones and 5 on tablets.
                for (int i = 0; i < (Utils.isTablet(getActivity()) ? 5 : 6) && i < recommendBooks.size(); i++) {
                    ib.addItem(i, "book_id", recommendBooks.get(i).id);
                }
                LineAnalyticsUtil.ParamBuilder paramBuilder = new LineAnalyticsUtil.ParamBuilder();
                paramBuilder.setScreen("description_book").setMenu("description_book_item_recommend").setItemList(ib.toString());
                LineAnalyticsUtil.trackImpression(paramBuilder.params);
            }

            if (historyLayout != null && historyLayout.getVisibility() == View.VISIBLE && !impressionSent[2]
                    && historyBooks != null
                    && historyLayout.getTop() > currentScrollY
                    && historyLayout.getBottom() < currentScrollY + screenHeight) {
                impressionSent[2] = true;
                LineAnalyticsUtil.ItemListBuilder ib = new LineAnalyticsUtil.ItemListBuilder();
                for (int i = 0; i < (Utils.isTablet(getActivity()) ? 5 : 3) && i < historyBooks.size(); i++) {
                    ib.addItem(i, "book_id", historyBooks.get(i).id);
                }
                LineAnalyticsUtil.ParamBuilder paramBuilder = new LineAnalyticsUtil.ParamBuilder();
                paramBuilder.setScreen("description_book").setMenu("description_book_history").setItemList(ib.toString());
                LineAnalyticsUtil.trackImpression(paramBuilder.params);
            }
        } catch (Exception e) {
            // Any exception while measuring or reporting is swallowed, and printed only in debug
            // builds.
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
        }
    }

    private void showEmptyView() {
        // The scroll view fades out over the medium animation time and is then removed. The empty
        // view fades in over the short plus medium time, and the progress bar hides when that
        // ends.
        emptyView.findViewById(jp.quatenex.linemanga.android.R.id.no_serialization_btn).setVisibility(View.GONE);
        int mediumAnimTime = getResources().getInteger(android.R.integer.config_mediumAnimTime);
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        scrollView.animate().setDuration(mediumAnimTime).alpha(0.0F).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                scrollView.setVisibility(View.GONE);
            }
        }).start();
        emptyView.setAlpha(0.0F);
        emptyView.setVisibility(View.VISIBLE);
        emptyView.animate().setDuration(shortAnimTime + mediumAnimTime).alpha(1.0F).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                hideProgress();
            }
        }).start();
    }

    private void applyBlurBackground(boolean noImage) {
        // With a bitmap cover, the blur is drawn from it, or a flat colour for no-image books; any
        // other drawable gets the flat colour.
        if (bookImage != null && blurImage != null && getActivity() != null && isAdded()) {
            Drawable bg = bookImage.getDrawable();
            if (bg instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) bg).getBitmap();
                if (noImage) {
                    blurImage.setBackgroundColor(getResources().getColor(jp.linebd.lbdmanga.R.color.no_image_bg));
                }
                else {
                    Blurry.with(getActivity())
                            .from(bitmap)
                            .into(blurImage);
                }
                // The cover height follows the bitmap's aspect ratio. Example: width 400 and a
                // 600x900 bitmap give 400 * 900 / 600 = 600.
                bookImage.getLayoutParams().height = bookImage.getLayoutParams().width * bitmap.getHeight()
                        / bitmap.getWidth();
            }
            else {
                blurImage.setBackgroundColor(getResources().getColor(jp.linebd.lbdmanga.R.color.no_image_bg));
            }
        }
        // Without an enter transition the border shows here; otherwise the transition end listener
        // in onCreate shows it.
        if (bookImageBorder != null && !hasEnterTransition) {
            bookImageBorder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the bookshelf entry for the book if one exists. Otherwise showBookInfo runs first.
     * Outside old bookshelf mode the shelf is looked up again, and openBook is the last fallback.
     */
    private void readBook(Book target) {
        BookShelfData shelfData = BookShelfManager.getInstance().getShelfDataByBookUniqueId(getActivity(), target.book_unique_id);
        // When no shelf entry exists, showBookInfo runs first. A second lookup by the same unique
        // id that now finds an entry opens that entry instead of calling openBook.
        if (shelfData == null) {
            showBookInfo(target);
            if (!PrefUtils.getInstance(getActivity()).isOldBookShelfMode()) {
                BookShelfData newShelfData = BookShelfManager.getInstance().getShelfDataByBookUniqueId(getActivity(), target.book_unique_id);
                if (newShelfData != null) {
                    ((LineMangaMainActivity) getActivity()).openBookShelfData(newShelfData);
                    return;
                }
            }
            ((LineMangaMainActivity) getActivity()).openBook(target);
            return;
        }
        ((LineMangaMainActivity) getActivity()).openBookShelfData(shelfData);
    }

    private void updateIine(Review review) {
        if (getActivity() == null || !isAdded()) {
            return;
        }
        if (!isIineUpdating && !review.isMyselfPost) {
            iineTargetReview = review;
            isIineUpdating = true;
            (review.finOfIine ? iineApi.cancelReviewOrCommentByBookReviewId(review.id)
                    : iineApi.createReviewOrCommentByBookReviewId(review.id))
                    .enqueue(new UpdateIineCallback());
        }
    }

    private void startReviewInput() {
        // Request code 0 is the one onActivityResult checks for the gate rejection.
        startActivityForResult(ReviewInputActivity.createIntent(getActivity(), ItemType.BOOK, book.id), 0);
    }

    private void openItem(BookDTO bookDTO, View view, boolean fromHistory) {
        // Book items open another detail with the cell's image view and this fragment passed
        // along; product items open the product's book list; other types and null items do
        // nothing.
        if (bookDTO != null) {
            ItemType type = bookDTO.getType();
            switch (type) {
                case BOOK:
                    openBookDetailWithOptions(bookDTO.getBook(),
                            view.findViewById(jp.quatenex.linemanga.android.R.id.image), fromHistory, this);
                    return;
                case PRODUCT:
                    showFragment(BookListFragment.newProductInstance(bookDTO.getProduct()));
                    return;
                default:
                    break;
            }
        }
    }

    private static void trackClick(String menu, String clickTarget, String bookId, String listId, int position) {
        // A book id adds the book id and position to the event, and a list id adds list_id;
        // positions are sent only for book clicks.
        LineAnalyticsUtil.ParamBuilder paramBuilder = new LineAnalyticsUtil.ParamBuilder();
        paramBuilder.setScreen("description_book").setMenu(menu).setClickTarget(clickTarget);
        if (bookId != null) {
            paramBuilder.setBookId(bookId).setPosition(position);
        }
        if (listId != null) {
            paramBuilder.put("list_id", listId);
        }
        LineAnalyticsUtil.trackClick(paramBuilder.params);
    }

    private void dismissSimpleProgressDialog() {
        DebugLog.trace();
        // The progress dialog is found by the same tag used when showing it and dismissed allowing
        // state loss, so it also closes after the state has been saved.
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            SimpleProgressDialogFragment dialogFragment =
                    (SimpleProgressDialogFragment) fragmentManager.findFragmentByTag(SimpleProgressDialogFragment.class.getSimpleName());
            DebugLog.d("dialog = ".concat(String.valueOf(dialogFragment)));
            if (dialogFragment != null) {
                dialogFragment.dismissAllowingStateLoss();
            }
        }
    }

    class UpdateIineCallback extends DefaultErrorApiCallback<ApiResponse> {
        @Override
        public void success(ApiResponse response) {
            super.success(response);

            if (isAdded() && getActivity() != null && iineTargetReview != null) {
                iineTargetReview.finOfIine = !iineTargetReview.finOfIine;
                iineTargetReview.iineCount += !iineTargetReview.finOfIine ? -1 : 1;
                reviewAdapter.notifyDataSetChanged();
            }
            isIineUpdating = false;
        }

        @Override
        public void failure(ApiResponse response) {
            super.failure(response);
            isIineUpdating = false;
        }
    }

    /**
     * Picasso callback for the cover that also applies the blur background. The onError()
     * override passes true, drawing the placeholder colour, and onSuccess() passes false, blurring
     * the cover bitmap.
     */
    class PicassoLoadingViewHoldCallbackForBlur extends PicassoLoadingViewHoldCallback {
        public PicassoLoadingViewHoldCallbackForBlur(String backgroundColor, ImageView imageView) {
            super(backgroundColor, imageView, (byte) 0);
        }

        @Override
        public final void onError() {
            super.onError();
            BookDetailFragment.this.applyBlurBackground(true);
        }

        @Override
        public final void onSuccess() {
            super.onSuccess();
            BookDetailFragment.this.applyBlurBackground(false);
        }
    }
}
