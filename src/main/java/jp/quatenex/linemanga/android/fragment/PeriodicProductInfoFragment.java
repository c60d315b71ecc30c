/*
 * Shows the detail screen of a periodic product. onCreateView injects the views and registers the
 * scroll listener, and onResume either rebinds a cached result or fetches the detail once through
 * ProductApi. bindResult then fills the info text, the sticker, the related books and the
 * recommends, while onPeriodicItemsLoaded fills the reading-history section on its own. The
 * section captions and controls take titleColor, which bindResult takes from the product theme.
 * onScrollEnd sends one impression log per section once that section lies wholly on screen, using
 * flags that onResume resets before each fetch; click handlers log through sendClickLog and open a
 * book or a book list.
 */
package jp.quatenex.linemanga.android.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.R;
import jp.quatenex.linemanga.android.adapter.GridSpacingItemDecoration;
import jp.quatenex.linemanga.android.adapter.SimplePeriodicRecyclerAdapter;
import jp.quatenex.linemanga.android.adapter.SimpleRecyclerAdapter;
import jp.quatenex.linemanga.android.api.ProductApi;
import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.data.MissionSticker;
import jp.quatenex.linemanga.android.data.PeriodicProductResult;
import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.ui.CustomGridLayoutManager;
import jp.quatenex.linemanga.android.ui.PositionRestorableScrollView;
import jp.quatenex.linemanga.android.utils.CheckIntervalBoolean;
import jp.quatenex.linemanga.android.utils.CustomSpannableManager;
import jp.quatenex.linemanga.android.utils.LineAnalyticsUtil;
import jp.quatenex.linemanga.android.utils.PrefUtils;
import jp.quatenex.linemanga.android.utils.Utils;

public class PeriodicProductInfoFragment extends BaseDetailFragment implements LineAnalyticsUtil.LineAnalyticsScrollEvent {
    @InjectView(R.id.description_layout) View mDetailLayout;
    @InjectView(R.id.stamp_campaign_layout) View mStampLayout;
    @InjectView(R.id.related_book_layout) View mRelatedBookLayout;
    @InjectView(R.id.recommend_layout) View mRecommendLayout;
    @InjectView(R.id.history_layout) View mHistoryLayout;
    @InjectView(R.id.header_base) View mHeader;
    @InjectView(R.id.content) PositionRestorableScrollView mScrollView;
    /**
     * Last fetched result; onResume rebinds it instead of fetching again, and onScrollEnd reads
     * its related and recommend ids for impressions.
     */
    PeriodicProductResult.Result periodicResult;

    /**
     * Created once and reused, so it can be removed before being added on each rebind.
     */
    GridSpacingItemDecoration itemDecoration;
    /**
     * True while a detail request is in flight, which stops a second onResume from starting
     * another one.
     */
    boolean loading;

    private String productId;
    /**
     * One flag per section: index 0 is related books, 1 is recommends and 2 is history; a set flag
     * means that impression was already sent.
     */
    private boolean[] analyticsSent;
    /** The history books shown, which the impression log reports. */
    private List<BookDTO> historyBooks;
    /**
     * Created lazily on the first onScrollEnd and used to throttle later calls.
     */
    private CheckIntervalBoolean scrollCheck;

    private ProductApi productApi = LineManga.createApi(ProductApi.class);
    private final int sectionCount = 3;

    /**
     * Returns null for a null or empty id, so callers must check the result; the id is stored
     * under "product_id", which onCreate reads back.
     */
    public static PeriodicProductInfoFragment newInstance(String productId) {
        if (TextUtils.isEmpty(productId)) {
            return null;
        }

        Bundle bundle = new Bundle();
        bundle.putString("product_id", productId);
        PeriodicProductInfoFragment periodicProductInfoFragment = new PeriodicProductInfoFragment();
        periodicProductInfoFragment.setArguments(bundle);
        return periodicProductInfoFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        // Fresh flags for a new fragment instance; onResume resets them again before each network
        // load.
        analyticsSent = new boolean[3];

        // Without arguments productId stays null, and it is later passed to the API and compared
        // in onPeriodicItemsLoaded.
        if (arguments != null) {
            productId = arguments.getString("product_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout and its strings come from the jp.linebd.lbdmanga R class, while the view ids
        // come from the app's own R.
        ViewGroup rootView = (ViewGroup) inflater.inflate(jp.linebd.lbdmanga.R.layout.periodic_product_info, container, false);
        // Must run before bindViews and any use of the injected fields, since the generated
        // injector is what assigns them.
        ButterKnife.inject(this, rootView);

        bindViews(rootView);
        // Registers this fragment so that onScrollEnd receives scroll events and can send section
        // impressions.
        mScrollView.setScrollEvent(this);
        // Both the recommend and the history layouts contain a child with the recycler_view id, so
        // each is looked up inside its own section.
        setupRecyclerLayout(mRecommendLayout.findViewById(R.id.recycler_view));
        setupRecyclerLayout(mHistoryLayout.findViewById(R.id.recycler_view));
        TextView title = (TextView)mHeader.findViewById(R.id.header_center_text_title);
        title.setVisibility(View.VISIBLE);
        title.setText(jp.linebd.lbdmanga.R.string.periodic_product_info);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A result that is already cached is rebound without a request, for example when this
        // fragment becomes visible again.
        if (periodicResult != null) {
            bindResult(periodicResult);
        } else {
            if (!loading) {
                loading = true;
                if (periodicResult == null) {
                    showProgressView();
                }

                // Cleared before a fresh load so each loaded result can log its section
                // impressions again.
                analyticsSent = new boolean[3];

                productApi.getPeriodicDetail(productId).enqueue(new DefaultErrorApiCallback() {
                    @Override
                    public void success(ApiResponse apiResponse) {
                        // Assumes this endpoint's response is a PeriodicProductResult; any other
                        // type throws a ClassCastException here.
                        PeriodicProductResult periodicProductResult = (PeriodicProductResult) apiResponse;
                        super.success(periodicProductResult);
                        // Cleared on success and on failure alike; after a failure periodicResult
                        // is still null, so the next onResume retries.
                        loading = false;
                        hideProgress();
                        bindResult(periodicProductResult.getResult());
                    }

                    @Override
                    public void failure(ApiResponse apiResponse) {
                        super.failure(apiResponse);
                        loading = false;
                        hideProgress();
                    }
                });

            }
        }

        // Runs on every resume, whether the result was cached, freshly requested or already in
        // flight.
        LineAnalyticsUtil.trackScreen("description_periodic_detail");
    }

    @Override
    protected final String getContentId() {
        return productId;
    }

    @Override
    protected final ItemType getItemType() {
        return ItemType.PRODUCT;
    }

    private void bindResult(PeriodicProductResult.Result result) {
        // Stored before the attachment check, so a result that arrives while detached is bound by
        // the next onResume; a null result is stored too, which makes the next onResume fetch
        // again.
        periodicResult = result;
        if (!isAdded() || getActivity() == null) {
            return;
        }

        if (result == null || result.getProduct() == null) {
            return;
        }

        final Product product = result.getProduct();

        // An undistributed product shows the error and stops, so no section is bound and
        // showContent is not called.
        if (!product.hasDistributed()) {
            Utils.showNoDistributionError(getActivity());
            return;
        }

        // When the theme colour is null, titleColor keeps whatever value it already had; if
        // reading the theme throws, it falls back to black.
        if (product.themeColorMain != null) {
            try {
                boolean isDayNight = PrefUtils.getInstance(getActivity()).getBooleanPref("PREF_KEY_IS_DAY_NIGHT_MODE");
                titleColor = product.getThemeColorMain(isDayNight);
            } catch (Exception e) {
                titleColor = Color.BLACK;
            }
        }
        setupShareButton(mHeader);
        // Builds the info line in order genre, periodic description, magazine link, publisher and
        // author link, each followed by the space string except the author, and skips any null
        // part; for example, with only a genre and an author the text is genre, space, author.
        CustomSpannableManager csm = new CustomSpannableManager();
        String space = getString(jp.linebd.lbdmanga.R.string.space_for_spannable);
        if (product.genre_name != null) {
            csm.appendText(product.genre_name);
            csm.appendText(space);
        }

        if (product.periodic_description != null) {
            csm.appendText(product.periodic_description);
            csm.appendText(space);
        }

        // Copied into finals so the click listener below can capture them.
        final String magazineId = product.magazine_id;
        final String magazineName = product.magazine_name;

        if (magazineName != null) {
            csm.appendClickableText(magazineName, 0, new CustomSpannableManager.ClickListener() {
                @Override
                public void onClick2() {
                    showFragment(BookListFragment.newMagazineInstance(magazineId, magazineName));
                }
            });
            csm.appendText(space);
        }

        if (product.publisher_name != null) {
            csm.appendText(product.publisher_name);
            csm.appendText(space);
        }

        final String authorName = product.author_name;
        final String authorId = product.author_id;

        if (authorName != null) {
            csm.appendClickableText(product.author_name, 0, new CustomSpannableManager.ClickListener() {
                @Override
                public void onClick2() {
                    showFragment(BookListFragment.newAuthorInstance(authorId, authorName));
                }
            });
        }

        TextView textView = (TextView)mDetailLayout.findViewById(R.id.book_info);
        textView.setText(csm.text);
        // Without LinkMovementMethod the clickable magazine and author spans would not react to
        // taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView)mDetailLayout.findViewById(R.id.info)).setText(product.explanation);
        ((TextView)mDetailLayout.findViewById(R.id.caption)).setTextColor(titleColor);
        ((TextView)mDetailLayout.findViewById(R.id.caption)).setText(product.name);

        // Each bind step shows or hides its own section, so an empty part of the result only hides
        // that section.
        bindStamp(product.missionSticker);

        // 関連作品
        bindRelatedBooks(result.getRelateds());

        // このマンガをオススメ
        bindRecommends(result.getRecommends());

        // Content is shown only after every section is bound, and openPendingUrl runs after that.
        showContent();
        openPendingUrl();
    }

    /**
     * Keeps up to listColumnCount books that are not the current product; for example, with
     * listColumnCount 3 and books A, current, B, C, D, the list becomes A, B, C.
     */
    @Override
    protected final void onPeriodicItemsLoaded(List<BookDTO> periodicBooks) {
        if (CollectionUtils.isEmpty(periodicBooks)) {
            mHistoryLayout.setVisibility(View.GONE);
            return;
        }
        final List<BookDTO> recommends = new ArrayList<>();
        for (int i = 0; i < periodicBooks.size() && recommends.size() < listColumnCount; i++) {
            // productId must be non-null here, because equals is called on it.
            if (!productId.equals(periodicBooks.get(i).getId())) {
                recommends.add(periodicBooks.get(i));
            }
        }
        // Assigned before the empty check so onScrollEnd always sees the list that was built; when
        // that list is empty the section is hidden, so its impression block never runs.
        historyBooks = recommends;

        if (CollectionUtils.isEmpty(recommends)) {
            mHistoryLayout.setVisibility(View.GONE);
            return;
        }

        final SimplePeriodicRecyclerAdapter adapter = new SimplePeriodicRecyclerAdapter(getActivity(), recommends);
        RecyclerView recyclerView = (RecyclerView)mHistoryLayout.findViewById(R.id.recycler_view);

        adapter.itemClickListener = new SimplePeriodicRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, BookDTO book) {
                // Logs the click with its position in the trimmed list before opening the book.
                sendClickLog("description_periodic_history", "periodic", book.id, position);
                openBookDtoWithView(book, null);
            }
        };

        recyclerView.setAdapter(adapter);
        ((TextView)mHistoryLayout.findViewById(R.id.caption)).setText(jp.linebd.lbdmanga.R.string.periodic_read_history);
        ((TextView) mHistoryLayout.findViewById(R.id.caption)).setTextColor(titleColor);
        mHistoryLayout.findViewById(R.id.show_all).setVisibility(View.GONE);
        mHistoryLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the sticker section when there is no sticker; otherwise fills the caption colour, the
     * description and the image, then shows the section.
     */
    private void bindStamp(MissionSticker missionSticker) {
        if (missionSticker == null) {
            mStampLayout.setVisibility(View.GONE);
            return;
        }

        ((TextView)mStampLayout.findViewById(R.id.caption)).setTextColor(titleColor);

        // A null description leaves the explanation view with whatever text it already had.
        if (missionSticker.description != null) {
            ((TextView)mStampLayout.findViewById(R.id.explanation)).setText(missionSticker.description);
        }

        ImageView stampView = (ImageView) mStampLayout.findViewById(R.id.stamp);

        // A null or empty URL hides the image; otherwise Picasso loads it into the view with no
        // callback.
        if (TextUtils.isEmpty(missionSticker.key_visual_url)) {
            stampView.setVisibility(View.GONE);
        } else {
            stampView.setVisibility(View.VISIBLE);
            LineManga.getPicasso().load(missionSticker.key_visual_url).into(stampView, null);
        }
        mStampLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows at most columnCount related books; for example, with columnCount 3 and five books, the
     * first three appear and the control that opens the full list is shown.
     */
    private void bindRelatedBooks(List<BookDTO> books) {
        if (CollectionUtils.isEmpty(books)) {
            mRelatedBookLayout.setVisibility(View.GONE);
            return;
        }

        mRelatedBookLayout.setVisibility(View.VISIBLE);

        boolean overViewAllCount = books.size() > columnCount;
        // subList is a view of the result's list rather than a copy; the full list is still read
        // later by onScrollEnd.
        List<BookDTO> relatedBooks = overViewAllCount ? books.subList(0, columnCount) : books;
        final SimpleRecyclerAdapter adapter = new SimpleRecyclerAdapter(getActivity(), relatedBooks);
        adapter.itemClickListener = new SimpleRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, BookDTO book, View view) {
                openBookDtoWithView(book, view.findViewById(R.id.image));
                sendClickLog("description_periodic_selling_book", "book", book.id, position);
            }
        };

        adapter.hideTitle = true;
        RecyclerView recyclerView = (RecyclerView) mRelatedBookLayout.findViewById(R.id.item_gridview);
        // Built only on the first bind, with columnCount columns and two spacing values read from
        // the dimension resources.
        if (itemDecoration == null) {
            itemDecoration = new GridSpacingItemDecoration(columnCount, getResources().getDimensionPixelSize(jp.linebd.lbdmanga.R.dimen.common_grid_vertical_space), getResources().getDimensionPixelSize(jp.linebd.lbdmanga.R.dimen.banner_view_pager_margin));
        }
        CustomGridLayoutManager layoutManager = new CustomGridLayoutManager(getActivity(), columnCount);
        layoutManager.scrollEnabled = false;
        // Removing before adding keeps repeated binds from stacking the same decoration on the
        // grid.
        recyclerView.removeItemDecoration(itemDecoration);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        ((TextView)mRelatedBookLayout.findViewById(R.id.caption)).setTextColor(titleColor);
        ((TextView)mRelatedBookLayout.findViewById(R.id.caption)).setText(jp.linebd.lbdmanga.R.string.books_on_sale);

        Button listBookShow = (Button)mRelatedBookLayout.findViewById(R.id.bulk_purchase_button);
        ImageView arrow = (ImageView)mRelatedBookLayout.findViewById(R.id.show_all_arrow);
        TextView textView = (TextView)mRelatedBookLayout.findViewById(R.id.show_all_text);

        // On a phone the full list opens from a coloured button, and on a tablet from an arrow and
        // a text link; both log a "list" click with the product id at position 0 and open the same
        // related-book list.
        if (overViewAllCount) {
            if (!Utils.isTablet(getActivity())) {
                listBookShow.setVisibility(View.VISIBLE);
                listBookShow.setBackgroundColor(titleColor);
                listBookShow.setTextColor(Color.WHITE);
                listBookShow.setText(jp.linebd.lbdmanga.R.string.view_other_book);
                listBookShow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendClickLog("description_periodic_selling_book", "list", productId, 0);
                        BookListFragment instance = BookListFragment.newPeriodicRelatedInstance(productId);
                        showFragment(instance);
                    }
                });
                arrow.setVisibility(View.GONE);
            } else {
                arrow.setVisibility(View.VISIBLE);
                arrow.setImageDrawable(new ColorDrawable(titleColor));
                textView.setVisibility(View.VISIBLE);
                textView.setTextColor(titleColor);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendClickLog("description_periodic_selling_book", "list", productId, 0);
                        BookListFragment instance = BookListFragment.newPeriodicRelatedInstance(productId);
                        showFragment(instance);
                    }
                });
                listBookShow.setVisibility(View.GONE);
            }
        } else {
            // When every related book already fits, the button and the arrow are both hidden.
            listBookShow.setVisibility(View.GONE);
            arrow.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the first three recommends on a tablet or the first four on a phone; the impression
     * log in onScrollEnd uses the same counts.
     */
    private void bindRecommends(List<BookDTO> products) {

        if (CollectionUtils.isEmpty(products)) {
            mRecommendLayout.setVisibility(View.GONE);
            return;
        }
        mRecommendLayout.setVisibility(View.VISIBLE);

        RecyclerView recyclerView = (RecyclerView)mRecommendLayout.findViewById(R.id.recycler_view);

        List<BookDTO> recommends = new ArrayList<>();
        int count = Utils.isTablet(getActivity()) ? 3 : 4;

        for (int i = 0; i < products.size() && i < count; i++) {
            recommends.add(products.get(i));
        }

        final SimplePeriodicRecyclerAdapter adapter = new SimplePeriodicRecyclerAdapter(getActivity(), recommends);
        adapter.itemClickListener = new SimplePeriodicRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, BookDTO book) {
                sendClickLog("description_periodic_item_recommend", "periodic", book.id, position);
                openBookDto(book);
            }
        };

        recyclerView.setAdapter(adapter);
        ((TextView)mRecommendLayout.findViewById(R.id.caption)).setTextColor(titleColor);
        ((TextView)mRecommendLayout.findViewById(R.id.caption)).setText(jp.linebd.lbdmanga.R.string.recommended_free_serial_comic);
        // The show-all link is hidden here, as it is in the history section.
        mRecommendLayout.findViewById(R.id.show_all).setVisibility(View.GONE);
    }

    /**
     * Nothing is needed at scroll start; impressions are judged only when scrolling ends.
     */
    @Override
    public final void onScrollStart() {

    }

    /**
     * Throttled: the first call only creates the checker and returns, so it never logs; when
     * checkInterval is true the call only updates lastCheckTime and returns.
     */
    @Override
    public final void onScrollEnd() {
        if (scrollCheck == null) {
            scrollCheck = new CheckIntervalBoolean(1000L);
            return;
        } else if (scrollCheck.checkInterval()) {
            scrollCheck.lastCheckTime = System.currentTimeMillis();
            return;
        }

        if (getActivity() == null || !isAdded()) {
            return;
        }

        // Any exception in the checks below, for example a null periodicResult or historyBooks, is
        // swallowed, and its stack trace is printed only when debugging is enabled.
        try {
            int screenHeight = Utils.getScreenHeight(getActivity());
            int scrollY = mScrollView.getScrollY();
            if (mRelatedBookLayout != null && mRelatedBookLayout.getVisibility() == View.VISIBLE && !analyticsSent[0]) {
                // Counts a section only when it lies wholly inside the screen height below
                // scrollY; for example, with a screen height of 1920 and scrollY 500, a section
                // from 800 to 1600 qualifies, because 800 > 500 and 1600 < 2420.
                if (mRelatedBookLayout.getTop() > scrollY && mRelatedBookLayout.getBottom() < scrollY + screenHeight) {
                    // The flag is set before logging, so each section reports at most once per
                    // loaded result.
                    analyticsSent[0] = true;
                    LineAnalyticsUtil.ItemListBuilder builder = new LineAnalyticsUtil.ItemListBuilder();
                    // Reports up to five related book ids on a tablet or three on a phone, read
                    // from the full related list and indexed from 0.
                    int count = Utils.isTablet(getActivity()) ? 5 : 3;

                    for (int i = 0; i < count && i < periodicResult.getRelateds().size(); i++) {
                        builder.addItem(i, "book_id", periodicResult.getRelateds().get(i).id);
                    }

                    LineAnalyticsUtil.ParamBuilder paramBuilder = new LineAnalyticsUtil.ParamBuilder();
                    paramBuilder.setScreen("description_periodic_detail").setMenu("description_periodic_selling_book")
                            .setItemList(builder.toString());
                    LineAnalyticsUtil.trackImpression(paramBuilder.params);
                }
            }

            if (mRecommendLayout != null && mRecommendLayout.getVisibility() == View.VISIBLE && !analyticsSent[1]) {
                if (mRecommendLayout.getTop() > scrollY && mRecommendLayout.getBottom() < scrollY + screenHeight) {
                    analyticsSent[1] = true;
                    LineAnalyticsUtil.ItemListBuilder builder = new LineAnalyticsUtil.ItemListBuilder();
                    // Same count as bindRecommends displays, reported as product ids.
                    int count = Utils.isTablet(getActivity()) ? 3 : 4;

                    for (int i = 0; i < count && i < periodicResult.getRecommends().size(); i++) {
                        builder.addItem(i, "product_id", periodicResult.getRecommends().get(i).id);
                    }

                    LineAnalyticsUtil.ParamBuilder paramBuilder = new LineAnalyticsUtil.ParamBuilder();
                    paramBuilder.setScreen("description_periodic_detail").setMenu("description_periodic_item_recommend")
                            .setItemList(builder.toString());
                    LineAnalyticsUtil.trackImpression(paramBuilder.params);
                }
            }

            if (mHistoryLayout != null && mHistoryLayout.getVisibility() == View.VISIBLE && !analyticsSent[2]) {
                if (mHistoryLayout.getTop() > scrollY && mHistoryLayout.getBottom() < scrollY + screenHeight) {
                    analyticsSent[2] = true;
                    LineAnalyticsUtil.ItemListBuilder builder = new LineAnalyticsUtil.ItemListBuilder();

                    // Reports every history book, since that list was already trimmed in
                    // onPeriodicItemsLoaded.
                    for (int i = 0; i < historyBooks.size(); i++) {
                        builder.addItem(i, "product_id", historyBooks.get(i).id);
                    }

                    LineAnalyticsUtil.ParamBuilder paramBuilder = new LineAnalyticsUtil.ParamBuilder();
                    paramBuilder.setScreen("description_periodic_detail").setMenu("description_periodic_history")
                            .setItemList(builder.toString());
                    LineAnalyticsUtil.trackImpression(paramBuilder.params);
                }
            }
        } catch (Exception e) {
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
        }
    }

    // Sends a click event of this screen; the item parameters depend on the item type.
    private static void sendClickLog(String eventId, String itemType, String itemId, int position) {
        // Every click carries this screen name and the given event id as its menu.
        LineAnalyticsUtil.ParamBuilder builder = new LineAnalyticsUtil.ParamBuilder();
        builder.setScreen("description_periodic_detail").setMenu(eventId);
        // An empty item type logs only the screen and menu; any type other than periodic, list or
        // book adds only item_type; periodic and book also add the id and the position, and list
        // adds only list_id.
        if (!TextUtils.isEmpty(itemType)) {
            builder.put("item_type", itemType);
            if ("periodic".equals(itemType)) {
                builder.setProductId(itemId).setPosition(position);
            } else if ("list".equals(itemType)) {
                builder.put("list_id", itemId);
            } else if ("book".equals(itemType)) {
                builder.setBookId(itemId).setPosition(position);
            }
        }
        LineAnalyticsUtil.trackClick(builder.params);
    }
}
