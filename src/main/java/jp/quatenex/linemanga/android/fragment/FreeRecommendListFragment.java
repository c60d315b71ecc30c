/*
 * Shows a paged list of recommended titles and loads its pages from RecommendApi as the user
 * scrolls. The list is general, or tied to one product when a product id argument is given.
 * onStart requests the first page while page is 0, and the scroll listener requests later pages
 * once the last visible row is within two of the end. Each response updates page and hasNext and
 * appends rows to the adapter's item list, keeping one footer row at the tail. The loading flag is
 * set before each request and cleared in both callbacks, so at most one request is in flight.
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
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.linebd.lbdmanga.R;
import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.adapter.FreeRecommendRecycleAdapter;
import jp.quatenex.linemanga.android.api.RecommendApi;
import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;
import jp.quatenex.linemanga.android.utils.LineAnalyticsUtil;

public class FreeRecommendListFragment extends BaseInTabContentAndProgressFragment {
    /**
     * Server-reported flag for a further page; it is false until the first response, so only the
     * page 0 case can start a load before then.
     */
    private boolean hasNext;
    private FreeRecommendRecycleAdapter adapter;
    private RecommendApi recommendApi;
    /**
     * True while a request is pending; set in loadNextPage and cleared by responseCallback on
     * success or failure.
     */
    private boolean loading;
    /**
     * Last page number the server returned; 0 means nothing has loaded yet, which is how onStart
     * and onCreateView tell a fresh fragment from a rebuilt view.
     */
    private int page;
    private RecyclerView recyclerView;
    private String productId;
    private TextView titleText;
    private boolean fromHomeItemRecommend;
    /**
     * Caller-supplied position for analytics; -1 means none and keeps it out of the tracked
     * params.
     */
    private int order;

    public static FreeRecommendListFragment newInstance() {
        return new FreeRecommendListFragment();
    }

    /**
     * Stores the arguments under the keys read back in onActivityCreated and onCreateView; a null
     * productId selects the general recommendation list.
     */
    public static FreeRecommendListFragment newInstance(String productId, String title, boolean fromHomeItemRecommend, int order) {
        FreeRecommendListFragment f = new FreeRecommendListFragment();

        Bundle b = new Bundle();
        b.putString("product_id", productId);
        b.putString("title", title);
        b.putBoolean("IS_FROM_HOME_ITEM_RECOMMEND", fromHomeItemRecommend);
        b.putInt("ORDER", order);

        f.setArguments(b);
        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // These fields are filled only after onCreateView has run, so onCreateView reads the
        // arguments directly; onStart comes later and sees productId already set.
        if (getArguments() != null) {
            this.productId = getArguments().getString("product_id");
            this.fromHomeItemRecommend = getArguments().getBoolean("IS_FROM_HOME_ITEM_RECOMMEND", false);
            this.order = getArguments().getInt("ORDER", -1);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.adapter = new FreeRecommendRecycleAdapter(getActivity());
        // The adapter is built once in onCreate, so the listener and the adapter's items outlive a
        // rebuilt view.
        this.adapter.clickListener = new FreeRecommendRecycleAdapter.ClickListener() {
            @Override
            public final void onDetailClick(Product product) {
                FreeRecommendListFragment.this.showFragment(PeriodicProductDetailFragment.newInstanceForProduct(product));
            }

            @Override
            public final void onReadFirstClick(Product product) {
                // The one-volume book id is opened in every case: private-brand titles go to the
                // novel or periodic viewer by is_light_novel, all others to the progressive
                // viewer.
                String bookIdForLargerVolume = product.bookIdOneVolume;
                if (product.isPrivateBrand) {
                    if (product.is_light_novel) {
                        FreeRecommendListFragment.this.openNovelViewer(bookIdForLargerVolume);
                    } else {
                        FreeRecommendListFragment.this.openPeriodicViewer(bookIdForLargerVolume);
                    }
                } else {
                    FreeRecommendListFragment.this.openProgressiveViewer(bookIdForLargerVolume);
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.single_recycle_view, container, false);
        this.recyclerView = (RecyclerView) root.findViewById(jp.quatenex.linemanga.android.R.id.recycler_view);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()) {
            @Override
            public final boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate) {
                return false;
            }
        });
        this.recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public final void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);
                int lastVisibleItem = ((LinearLayoutManager) FreeRecommendListFragment.this.recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                // Example: with 20 products plus the footer, getItemCount is 21, so a load starts
                // once position 19 is visible; page != 0 leaves the first page to onStart.
                if (FreeRecommendListFragment.this.adapter.getItemCount() + -2 <= lastVisibleItem && FreeRecommendListFragment.this.hasNext && FreeRecommendListFragment.this.page != 0) {
                    FreeRecommendListFragment.this.loadNextPage();
                }
            }
        });
        this.recyclerView.setAdapter(this.adapter);
        this.titleText = (TextView) root.findViewById(jp.quatenex.linemanga.android.R.id.header_center_text_title);
        // Without a product id the title is the serial-comic recommendation string, else the
        // generic one; a title argument overrides both, and a successful response that names a
        // product replaces it again.
        String defTitle = getString((getArguments() != null ? getArguments().getString("product_id") : this.productId) == null ? R.string.recommended_serial_comic : R.string.recommend);
        if (getArguments() != null && getArguments().getString("title") != null) {
            defTitle = getArguments().getString("title");
        }
        this.titleText.setVisibility(View.VISIBLE);
        this.titleText.setText(defTitle);
        bindViews(root);
        // When the view is rebuilt after pages have loaded, onStart will not reload, so the
        // adapter's retained rows are shown at once.
        if (this.page > 0) {
            showContent();
        }
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only the first page is requested here; a fragment restarted with data keeps its list as
        // is.
        if (this.page == 0) {
            loadNextPage();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The screen name depends on whether the caller came from the home item recommendation;
        // only that case sends the order param, and only when order is not -1.
        if (fromHomeItemRecommend) {
            final Map<String, String> params = new HashMap<>();
            if (order != -1) {
                params.put("order", String.valueOf(order));
            }
            LineAnalyticsUtil.trackScreenWithParams("home_itemrec_periodic", params);
        } else {
            final Map<String, String> params = new HashMap<>();
            LineAnalyticsUtil.trackScreenWithParams("recommend_periodic", params);
        }
    }

    private void loadNextPage() {
        // Drops calls while a request is pending, since onScrolled fires many times near the end
        // of the list.
        if (this.loading) {
            return;
        }
        // page 0 skips the hasNext check, because hasNext is still false before the first
        // response.
        if (this.hasNext || this.page == 0) {
            this.loading = true;
            showProgressView();
            // Created on the first load and reused for every later page.
            if (this.recommendApi == null) {
                this.recommendApi = LineManga.createApi(RecommendApi.class);
            }
            int nextPage = this.page + 1;
            // TextUtils.isEmpty treats both null and "" as no product, which picks the general
            // list.
            if (TextUtils.isEmpty(this.productId)) {
                this.recommendApi.getRecommendList(nextPage).enqueue(this.responseCallback);
            } else {
                this.recommendApi.getRecommendListByProduct(this.productId, nextPage).enqueue(this.responseCallback);
            }
        }
    }

    /**
     * One callback serves every page request; it records page and hasNext before it touches the
     * adapter.
     */
    private DefaultErrorApiCallback<RecommendApi.RecommendPeriodicResponse> responseCallback = new DefaultErrorApiCallback() {
        @Override
        public void success(ApiResponse response) {
            RecommendApi.RecommendPeriodicResponse res = (RecommendApi.RecommendPeriodicResponse) response;
            super.success(res);
            FreeRecommendListFragment.this.hideProgress();
            FreeRecommendListFragment.this.loading = false;
            RecommendApi.RecommendPeriodicResponse.Result result = res.getResult();
            // The page the server returns, not the requested nextPage, becomes the base for the
            // next request.
            FreeRecommendListFragment.this.page = result.getPage();
            FreeRecommendListFragment.this.hasNext = result.isHasNext();
            if (!(FreeRecommendListFragment.this.titleText == null || result.getProduct() == null)) {
                FreeRecommendListFragment.this.titleText.setText(FreeRecommendListFragment.this.getString(R.string.for_book_read, new Object[]{result.getProduct().name}));
            }
            // General lists arrive in items and product lists in products; this choice must match
            // the one made in loadNextPage.
            List products = TextUtils.isEmpty(FreeRecommendListFragment.this.productId) ? result.getItems() : result.getProducts();
            // page and hasNext are already updated, but rows are changed only while the fragment
            // is attached.
            if (FreeRecommendListFragment.this.getActivity() != null && FreeRecommendListFragment.this.isAdded()) {
                FreeRecommendRecycleAdapter adapter = FreeRecommendListFragment.this.adapter;
                if (adapter.items == null) {
                    adapter.items = new ArrayList<>();
                }
                // An empty page leaves the rows, footer included, unchanged.
                if (CollectionUtils.isNotEmpty(products)) {
                    // drop the trailing footer item before appending the next page
                    int lastIndex = adapter.items.size() - 1;
                    if (lastIndex >= 0 && adapter.items.get(lastIndex).viewType == 1) {
                        adapter.items.remove(lastIndex);
                    }
                    Iterator it = products.iterator();
                    while (it.hasNext()) {
                        // Each product becomes a view type 0 row and one type 1 footer is added
                        // after them; after two pages of 20 the list holds 40 product rows and a
                        // single footer.
                        adapter.items.add(adapter.new RecommendItem(0, (Product) it.next()));
                    }
                    adapter.items.add(adapter.new RecommendItem(1, null));
                }
                FreeRecommendListFragment.this.adapter.notifyDataSetChanged();
                FreeRecommendListFragment.this.showContent();
            }
        }

        @Override
        public void failure(ApiResponse response) {
            // page and hasNext keep their values, so a later scroll retries; for a failed first
            // page the next onStart does. Clearing loading is what lets either retry run.
            super.failure(response);
            FreeRecommendListFragment.this.hideProgress();
            FreeRecommendListFragment.this.loading = false;
        }
    };
}
