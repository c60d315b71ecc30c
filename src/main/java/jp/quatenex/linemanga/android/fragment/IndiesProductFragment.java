/*
 * Shows the detail screen of one indies product, whose id is the only value kept in its arguments.
 * On first activity creation hideShowMoreButton requests the detail through IndiesApi. The
 * callback stores it in productResult and calls showProduct, which binds the inherited header,
 * genre, explanation and volume-list views. A kept productResult is redrawn without a request, and
 * the subscribed flag from the last response decides whether subscribeToItem subscribes or
 * unsubscribes.
 */
package jp.quatenex.linemanga.android.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.List;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.adapter.ItemListAdapter;
import jp.quatenex.linemanga.android.api.IndiesApi;
import jp.quatenex.linemanga.android.data.GenreWord;
import jp.quatenex.linemanga.android.data.IndiesBook;
import jp.quatenex.linemanga.android.data.IndiesProduct;
import jp.quatenex.linemanga.android.data.IndiesProductResult;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.data.SearchItem;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.utils.AnalyticsUtils;
import jp.quatenex.linemanga.android.utils.DebugLog;
import jp.quatenex.linemanga.android.utils.Utils;

/**
 * インディーズ作品詳細画面
 */
public class IndiesProductFragment extends PeriodicItemFragment {

    private static final String ARGS_INDIES_PRODUCT_ID = "argsIndiesProductId";
    /**
     * Last detail response; read by the read-first and show-more handlers and reused when the
     * activity is recreated.
     */
    IndiesProductResult.Result productResult;
    /**
     * Non-null only while a detail request is in flight; the callback resets it on both success
     * and failure.
     */
    IndiesApi api;
    /**
     * Subscription state from the latest response; subscribeToItem sends its negation, so each tap
     * toggles it.
     */
    private boolean subscribed;
    private ListView listView;
    private ItemListAdapter adapter;
    public static IndiesProductFragment newInstance(IndiesProduct product) {
        IndiesProductFragment productFragment = new IndiesProductFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_INDIES_PRODUCT_ID, product.getId());
        productFragment.setArguments(args);
        return productFragment;
    }


    /**
     * Returns the product id saved by newInstance; it is used as the request key, the item title
     * and the subscription target.
     */
    private String hideSubscribeButton() {
        return getArguments().getString(ARGS_INDIES_PRODUCT_ID);
    }

    /**
     * Sends a product-detail request only when none is pending, and does nothing otherwise. It is
     * called on first creation, after a subscription change and when the viewer returns.
     */
    final void hideShowMoreButton() {
        if (api == null) {
            api = LineManga.createApi(IndiesApi.class);
            showProgress();
            api.getProductDetail(hideSubscribeButton(), new IndiesProductFragment$2(this));
        }
    }

    private void showBooks(List<IndiesBook> books, boolean subscribed, boolean hasNext) {
        DebugLog.trace();
        // The adapter is cleared first so that a reload replaces the rows instead of appending to
        // them.
        adapter.clear();
        for (IndiesBook book : books) {
            ItemListAdapter.AdapterItem item = ItemListAdapter.AdapterItem.fromIndiesBook(book);
            adapter.add(item);
        }
        fitListHeight(listView);

        this.subscribed = subscribed;
        // The button offers the opposite action: when subscribed, it reads unsubscribe.
        if (this.subscribed) {
            setSubscribeText(R.string.unsubscribe);
        } else {
            setSubscribeText(R.string.subscribe);
        }
        showSubscribeButton();
        // Show-more and read-first appear only when the server reports more books.
        if (hasNext) {
            showShowMoreButton();
            showReadFirstButton();
        }

        // This runs after the block above, so a product without a one-volume book id hides
        // read-first even when hasNext showed it.
        if (productResult != null && productResult.hasProducts() && TextUtils.isEmpty(productResult.getProduct().getBookIdOneVolume())) {
            hideReadFirstButton();
        }
    }

    /**
     * A response can arrive after the fragment is detached, so it is then ignored. Any exception
     * while binding ends in the default error toast instead of a crash.
     */
    void showProduct(IndiesProductResult.Result apiResult) {
        if (!isAdded()) {
            return;
        }
        try {
            // Outside the distribution region, or without a distributed product that has an id, a
            // dialog is shown and nothing else is bound.
            if (!apiResult.isDistributionRegion()) {
                showNoServiceRegionDialog();
                return;
            }
            IndiesProduct product = apiResult.getProduct();

            if (product == null || TextUtils.isEmpty(product.getId()) || !product.hasDistributed()) {
                showNotDistributedDialog();
                return;
            }

            this.itemId = product.getName();
            String imagePath = product.getThumbnail();
            String bookTitle = this.itemId = product.getName();
            String authorName = product.getAuthorName();
            String authorId = product.getAuthorId();
            this.setShareEnabled(Boolean.valueOf(product.hasDistributed()));
            int apiPeriodicType = product.getPeriodicType();

            // Maps the periodic type to a label: 1 is serialized, 2 concluded, 3 one-shot. Any
            // other value leaves 0, so a type of 4 gives a null description.
            int periodicTypeRes = 0;
            switch (apiPeriodicType) {
            case 1:
                periodicTypeRes = R.string.being_serialized;
                break;
            case 2:
                periodicTypeRes = R.string.conclude;
                break;
            case 3:
                periodicTypeRes = R.string.one_shot;
                break;
            }
            String periodicType = periodicTypeRes > 0 ? getString(periodicTypeRes) : null;
            setDescription(periodicType);
            bindAuthor(authorName, authorId);

            String genreName = product.getGenreName();
            String genreId = product.getGenreId();
            // With no genre name the genre view is hidden. A name without an id is plain text, and
            // a name with an id is underlined and gets a click listener.
            if (TextUtils.isEmpty(genreName)) {
                genre.setVisibility(View.GONE);
            } else {
                if (TextUtils.isEmpty(genreId)) {
                    genre.setText(genreName);
                } else {
                    Spanned s = Html.fromHtml("<u>" + genreName + "</u>");
                    genre.setText(s);
                    genre.setOnClickListener(new PeriodicItemFragment$12(this, genreName, genreId));
                }
                genre.setVisibility(View.VISIBLE);
            }

            bindProductInfo(imagePath, bookTitle, product.getIineCount());

            bindExplanation(product.getExplanation());

            // Without books, the list keeps its previous rows and the subscribe button and flag
            // are not updated.
            if (apiResult.hasBooks()) {
                showBooks(apiResult.getBooks(), product.isSubscription(), apiResult.isBookHasNext());
            }
            hideBooksOnSale();
            hideRecommendedBooks();
            setListVisible(product.hasDistributed());
            refreshViews();
            showHeaderShareButton();
        } catch (Exception e) {
            if (AppConfig.DEBUG) e.printStackTrace();
            Utils.showDefaultError(LineManga.getAppContext());
        }
    }

    /**
     * Shared by list taps and read-first; an empty or null id shows the default error instead of
     * opening the viewer.
     */
    final void openVolume(String bookId) {
        if (TextUtils.isEmpty(bookId)) {
            Utils.showDefaultError(getActivity());
        } else {
            startViewer(bookId);
        }
    }

    @Override
    protected final void onPrimaryLinkClick(String authorId, String authorName) {
        showFragment(BookListFragment.newInstanceForAuthor(authorName, authorId));
    }

    @Override
    protected final void onTertiaryLinkClick(String genreId, String genreName) {
        GenreWord genreWord = new GenreWord(genreName, genreId);
        genreWord.setGenreType(GenreWord.GenreType.FREE);
        SearchItem genre = new SearchItem(genreWord);
        showFragment(SearchResultListFragment.newInstance(genre));
    }

    @Override
    protected final void onReadFirstItemClick() {
        // Needs a loaded product; before the first response arrives, the tap only shows the
        // default error.
        if (productResult != null && productResult.hasProducts()) {
            openVolume(productResult.getProduct().getBookIdOneVolume());
        } else {
            Utils.showDefaultError(getActivity());
        }
    }

    @Override
    protected final void onShowMoreItemsClick() {
        // Opens the full volume list with no preselected book; productResult must already be set.
        showFragment(IndiesProductItemListFragment.newInstance(hideSubscribeButton(), productResult.getProduct().getName()));
    }

    @Override
    protected final void subscribeToItem() {
        // THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of queueing
        // behind them on the serial executor.
        new IndiesProductFragment$SubscriptionTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new IndiesProductFragment$TaskParam(hideSubscribeButton(), !subscribed));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (productResult == null) {
            hideShowMoreButton();
        } else {
            showProduct(productResult);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 10003 matches the viewer request code used in IndiesProductItemListFragment; when the
        // viewer returns, the detail is reloaded.
        if (requestCode == 10003) {
            hideShowMoreButton();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built in onCreate, before any view exists, so the adapter survives view recreation and
        // onCreateView can attach it.
        adapter = new ItemListAdapter(getActivity(), R.layout.free_item_list_item, 256);
        itemTitle = hideSubscribeButton();
        itemType = ItemType.INDIES_PRODUCT;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup parent = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

        listView = (ListView) parent.findViewById(R.id.periodic_item_list);
        listView.setFocusableInTouchMode(false);
        listView.setOnItemClickListener(new IndiesProductFragment$1(this));
        listView.setAdapter(adapter);
        return parent;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsUtils.sendScreenViewById(getActivity(), R.string.ga_indies_detail);
    }
}
