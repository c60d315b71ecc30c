/*
 * Shows one tab of the indies top screen as a paged grid, using the IndiesTop passed to
 * newInstance to pick the tab type. loadNextPage asks IndiesApi for page + 1 of that type. The two
 * callback fields write the results back into products, page, hasNext and bannerData. loadItems
 * then rebuilds the adapter from the whole accumulated list. The ranking tab fetches its banner
 * first, and that callback re-enters loadNextPage.
 */
package jp.quatenex.linemanga.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.adapter.PeriodicTopItemListAdapter;
import jp.quatenex.linemanga.android.api.IndiesApi;
import jp.quatenex.linemanga.android.data.BannerResult;
import jp.quatenex.linemanga.android.data.IndiesProduct;
import jp.quatenex.linemanga.android.data.IndiesProductListResult;
import jp.quatenex.linemanga.android.data.IndiesTop;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;
import jp.quatenex.linemanga.android.utils.PicassoLoadingViewHoldCallback;

public class IndiesTopPageFragment extends BasePeriodicTopItemGridFragment {
    private IndiesApi indiesApi = LineManga.createApi(IndiesApi.class);
    /**
     * Products from every page loaded so far, or null before the first page. The callbacks and the
     * state helper both read and write this list.
     */
    ArrayList<IndiesProduct> products;

    public static IndiesTopPageFragment newInstance(IndiesTop indiesTop) {
        IndiesTopPageFragment fragment = new IndiesTopPageFragment();
        Bundle args = new Bundle();
        // Keeping the IndiesTop in the arguments lets getTopInfo read it again after the system
        // recreates the fragment.
        args.putSerializable("indiesTop", indiesTop);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected final PeriodicTopItemListAdapter.Type getListType() {
        // Only the Ranking type gets the ranking list style; every other type uses DEFAULT.
        return IndiesTop.Type.Ranking.equals(getTopInfo().getType()) ? PeriodicTopItemListAdapter.Type.RANKING : PeriodicTopItemListAdapter.Type.DEFAULT;
    }

    @Override
    protected final void refreshData() {
        // Clearing the list makes the next page that arrives replace the products instead of
        // extending them.
        this.products = null;
    }

    @Override
    protected final boolean hasCachedItems() {
        return this.products == null;
    }

    @Override
    protected final int getEmptyViewLayoutId() {
        return R.layout.periodic_top_page_extra_space_week_day_tab;
    }

    @Override
    protected final void loadNextPage() {
        // page holds the last page received, so the request asks for the next one. A fresh
        // fragment requests page + 1 of the base class's starting value.
        int loadPage = this.page + 1;
        this.loading = true;
        super.updateLoadingState();
        switch (getTopInfo().getType()) {
            case Ranking:
                // The ranking tab loads its banner once before the first ranking page
                if (this.ignoreBannerLoad || this.bannerData != null) {
                    this.indiesApi.getProductWeeklyRankingList(loadPage, this.productListCallback);
                    return;
                } else {
                    this.indiesApi.getTop(this.topBannerCallback);
                    return;
                }
            case Recent:
                this.indiesApi.getProductRecentList(loadPage, this.productListCallback);
                return;
            case Update:
                this.indiesApi.getProductUpdateList(loadPage, this.productListCallback);
                return;
            case HeatingUp:
                this.indiesApi.getProductHeatingUpRankingList(loadPage, this.productListCallback);
                return;
            case Tag:
                // The Tag tab also needs the event id carried by its IndiesTop.
                this.indiesApi.getProductEventTagList(getTopInfo().getEventId(), loadPage, this.productListCallback);
                return;
            default:
                return;
        }
    }

    @Override
    protected final void loadItems() {
        // The callbacks can arrive after the fragment is detached, and getResources below needs an
        // attached fragment.
        if (isAdded()) {
            // Indies banners show only the image, so the like count and title views are hidden
            // when they exist.
            if (this.bannerLikeCount != null) {
                this.bannerLikeCount.setVisibility(8);
            }
            if (this.bannerTitle != null) {
                this.bannerTitle.setVisibility(8);
            }
            // A banner's image is loaded with Picasso, and the callback manages its progress view.
            // With no banner, the whole banner view is GONE.
            if (this.bannerData != null) {
                if (this.bannerData != null) {
                    LineManga.getPicasso().load(this.bannerData.imageUrl).into(this.bannerThumbnail, new PicassoLoadingViewHoldCallback(this.bannerProgress));
                }
                this.bannerView.setVisibility(0);
            } else {
                this.bannerView.setVisibility(8);
            }
            if (this.products != null) {
                List<IndiesProduct> addedProducts = this.products;
                // Notifications are switched off so that the clear and every add below reach the
                // grid as one notifyDataSetChanged at the end.
                this.adapter.setNotifyOnChange(false);
                this.adapter.clear();
                for (IndiesProduct indiesProduct : addedProducts) {
                    PeriodicTopItemListAdapter.AdapterItem adapterItem = PeriodicTopItemListAdapter.AdapterItem.ofIndiesProduct(indiesProduct);
                    this.adapter.add(adapterItem);
                }
                // Pad the last grid row with empty cells
                int numColumns = getResources().getInteger(R.integer.periodic_top_page_grid_num_columns);
                int count = this.adapter.getCount();
                // Example: with 3 columns and 7 items, 2 - (9 % 3) = 2 empty cells are added,
                // making 9. With 6 items, 2 - (8 % 3) = 0 are added, and an empty list also gets
                // 0.
                int remainder = (numColumns - 1) - (((numColumns - 1) + count) % numColumns);
                for (int i = 0; i < remainder; i++) {
                    PeriodicTopItemListAdapter.AdapterItem emptyItem = PeriodicTopItemListAdapter.AdapterItem.createEmpty();
                    this.adapter.add(emptyItem);
                }
                this.adapter.setNotifyOnChange(true);
                this.adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected final boolean shouldShowEmptyView() {
        // The empty view is shown unless the parent is an IndiesTopFragment whose navigation bar
        // controller reports it hidden.
        boolean show = true;
        if (getParentFragment() instanceof IndiesTopFragment) {
            IndiesTopFragment indiesTopFragment = (IndiesTopFragment) getParentFragment();
            if (!indiesTopFragment.navBarController.isShown) {
                show = false;
            }
        }
        return show;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    /**
     * Both callbacks keep a reference to this fragment and are shared by every request it makes.
     */
    private DefaultErrorApiCallback<BannerResult> topBannerCallback = new IndiesTopPageFragment$1(this);
    private DefaultErrorApiCallback<IndiesProductListResult> productListCallback = new IndiesTopPageFragment$2(this);

    @Override
    protected final void loadMore() {
        // Only the tab the user is looking at forwards load-more to the parent IndiesTopFragment.
        if (getUserVisibleHint()) {
            if (getParentFragment() instanceof IndiesTopFragment) {
                ((IndiesTopFragment) getParentFragment()).onChildLoadMore();
            }
        }
    }

    @Override
    protected final void onNavBarShown() {
        // For the visible tab, this shows the tab bar of the BaseMangaTabFragment two levels up,
        // if there is one. It then marks the parent's navigation bar as not hidden and shows it.
        if (getUserVisibleHint()) {
            if (getParentFragment() instanceof IndiesTopFragment) {
                IndiesTopFragment indiesTopFragment = (IndiesTopFragment) getParentFragment();
                if (indiesTopFragment.getParentFragment().getParentFragment() instanceof BaseMangaTabFragment) {
                    ((BaseMangaTabFragment) indiesTopFragment.getParentFragment().getParentFragment()).showTabBar();
                }
                indiesTopFragment.setNavBarHidden(false);
                indiesTopFragment.navBarController.show();
            }
        }
    }

    public final IndiesTop getTopInfo() {
        // Reads the IndiesTop that newInstance stored in the arguments.
        return (IndiesTop) getArguments().getSerializable("indiesTop");
    }
}
