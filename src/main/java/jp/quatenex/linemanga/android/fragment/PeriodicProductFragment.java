/*
 * Detail screen for a periodic product, keyed by the productId passed in the arguments.
 * hideSubscribeButton starts or restarts loader 1, which fetches the product on a background
 * thread. onLoadFinished then fills the inherited header views, the related and recommended
 * sections and the book list, and stores product and subscribed for later clicks. SubscriptionTask
 * switches subscription through SubscriptionAPI and re-runs the loader so the screen reflects the
 * new state. Tapping a book opens it unless it is reading-restricted, in which case the share flow
 * starts; a result for request 10001 refreshes the screen.
 */
package jp.quatenex.linemanga.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.List;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.adapter.ItemListAdapter;
import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.data.PeriodicProductResult;
import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.exception.InvalidResponseException;
import jp.quatenex.linemanga.android.task.AsyncResult;
import jp.quatenex.linemanga.android.loader.SimpleAsyncTaskLoader;
import jp.quatenex.linemanga.android.model.ProductAPI;
import jp.quatenex.linemanga.android.model.SubscriptionAPI;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.utils.AnalyticsUtils;
import jp.quatenex.linemanga.android.utils.Utils;

public class PeriodicProductFragment extends PeriodicItemFragment {

    private ListView listView;

    /**
     * Despite its name, this method reloads the product data. On first use loader 1 does not exist
     * yet, so it is created with a bundle holding productId. Afterwards initLoader with null args
     * reuses the existing loader and only swaps in new callbacks, so forceLoad is needed to start
     * a fresh fetch. PeriodicProductLoader reads its args, so creation must go through the first
     * branch.
     */
    final void hideSubscribeButton() {
        Bundle bundle;

        if (getLoaderManager().getLoader(1) == null) {
            bundle = new Bundle();
            bundle.putString("productId", productId);
            getLoaderManager().initLoader(1, bundle, new PeriodicProductLoaderCallbacks(this));
        } else {
            getLoaderManager().initLoader(1, null, new PeriodicProductLoaderCallbacks(this));
            getLoaderManager().getLoader(1).forceLoad();
        }
        showLoading();
    }

    ItemListAdapter productAdapter;
    String productId;

    /**
     * Last subscription state reported by the loader; subscribeToItem sends its negation, so each
     * tap toggles it.
     */
    private boolean subscribed;
    /**
     * Null until onLoadFinished stores a product with a non-empty id; openBook and the show-more
     * and read-first handlers read it.
     */
    Product product;

    /**
     * Rebuilds the list from scratch, keeping only BOOK entries, then sizes the ListView to its
     * content. It sets the subscribe button text from isSubscribed and shows the button. The
     * show-more and read-first buttons are shown only when more books exist, and this method never
     * hides them.
     */
    private void showBooks(List<BookDTO> books, boolean isSubscribed, boolean isBookHasNext) {
        productAdapter.clear();
        for (BookDTO book : books) {
            if (ItemType.BOOK.equals(book.getType())) {
                ItemListAdapter.AdapterItem item = ItemListAdapter.AdapterItem.fromBook(book.getBook(), true);
                productAdapter.add(item);
            }
        }
        fitListHeight(listView);

        subscribed = isSubscribed;
        if (subscribed) {
            setSubscribeText(R.string.unsubscribe);
        } else {
            setSubscribeText(R.string.subscribe);
        }
        showSubscribeButton();

        if (isBookHasNext) {
            showShowMoreButton();
            showReadFirstButton();
        }
    }

    /**
     * Only the product id goes into the arguments; the full product is fetched again by the
     * loader.
     */
    public static PeriodicProductFragment newInstance(Product product) {
        PeriodicProductFragment f = new PeriodicProductFragment();
        Bundle args = new Bundle();
        args.putString("productId", product.id);
        f.setArguments(args);
        return f;
    }

    /**
     * Private-brand products open through openPrivateBook, all others through openPublicBook.
     */
    final void openBook(String bookId) {
        if (product.isPrivateBrand) {
            openPrivateBook(bookId);
        } else {
            openPublicBook(bookId);
        }
    }

    @Override
    protected final void onPrimaryLinkClick(String site, String authorId) {
        openFragment(BookListFragment.forAuthor(authorId, site));
    }

    @Override
    protected final void onSecondaryLinkClick(String site, String magazineId) {
        openFragment(BookListFragment.forMagazine(magazineId, site));
    }

    @Override
    protected final void onReadFirstItemClick() {
        if (product != null) {
            openBook(product.bookIdOneVolume);
        }
    }

    @Override
    protected final void onShowMoreItemsClick() {
        openFragment(PeriodicProductItemListFragment.newInstance(productId, product.name, product.isPrivateBrand));
    }

    @Override
    protected final void subscribeToItem() {
        // Requests the opposite of the current state. THREAD_POOL_EXECUTOR lets the call run in
        // parallel rather than queue behind other AsyncTasks on the default serial executor.
        new SubscriptionTask(this).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, new TaskParam(productId, !subscribed));
    }

    @Override
    protected final void refreshAfterShare() {
        super.refreshAfterShare();
        hideSubscribeButton();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Content stays invisible until onLoadFinished binds the data and calls showContents.
        contentLayout.setVisibility(View.INVISIBLE);
        hideSubscribeButton();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 10001 triggers the refresh; other results are left to the superclass.
        if (requestCode == 10001) {
            refreshAfterShare();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            productId = bundle.getString("productId");
        }
        productAdapter = new ItemListAdapter(
                getActivity(), R.layout.free_item_list_item, 257);

        // The title starts as the raw productId; onLoadFinished later sets itemId to the product
        // name.
        itemTitle = productId;
        itemType = ItemType.PRODUCT;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        ViewGroup root = (ViewGroup) v;
        listView = (ListView) root.findViewById(R.id.periodic_item_list);
        listView.setFocusableInTouchMode(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ItemListAdapter.AdapterItem item = ((ItemListAdapter) parent
                        .getAdapter()).getItem(position);
                // A restricted item starts the share flow with the read-ahead prompt instead of
                // opening. Otherwise the item is marked read and the list redrawn before the book
                // opens, so the read state shows on return.
                if (item.readingRestricted) {
                    PeriodicProductFragment.super.onShareClicked(R.string.promote_read_ahead);
                } else {
                    item.isRead = true;
                    productAdapter.notifyDataSetChanged();
                    openBook(item.id);
                }
            }

        });
        listView.setAdapter(productAdapter);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsUtils.sendScreenViewById(getActivity(), R.string.ga_periodic_detail);
    }

    @Override
    protected final void onShowMoreBooksClick() {
        openFragment(BookListFragment.forProduct(productId));
    }

    public static class PeriodicProductLoader extends SimpleAsyncTaskLoader {

        private String productId;

        /**
         * args must be non-null; only the first branch of hideSubscribeButton creates this loader,
         * and it supplies a bundle.
         */
        public PeriodicProductLoader(Context context, Bundle args) {
            super(context);
            productId = args.getString("productId");
        }

        /**
         * Wraps the outcome in an AsyncResult, with either data or error set. A response that
         * fails isValid becomes an InvalidResponseException, so it takes the same error path as a
         * network failure. That path also sets the inherited reloadPending flag.
         */
        private AsyncResult<PeriodicProductResult> loadPeriodicResult() {
            ProductAPI api = new ProductAPI(getContext());
            final AsyncResult<PeriodicProductResult> result = new AsyncResult<PeriodicProductResult>();
            try {
                PeriodicProductResult response = api.getPeriodic(productId);
                if (response.isValid()) {
                    result.data = response;
                } else {
                    throw new InvalidResponseException();
                }
            } catch (Exception e) {
                result.error = e;
                reloadPending = true;
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public Object loadInBackground() {
            return loadPeriodicResult();
        }

    }

    public static class PeriodicProductLoaderCallbacks
            implements LoaderManager.LoaderCallbacks<Object> {

        /**
         * Holds the fragment directly so results can be bound into its views and fields.
         */
        final PeriodicProductFragment fragment;

        public PeriodicProductLoaderCallbacks(PeriodicProductFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public Loader<Object> onCreateLoader(int id, Bundle args) {
            return new PeriodicProductLoader(fragment.getActivity(), args);
        }

        @Override
        public void onLoadFinished(Loader<Object> loader, Object data) {
            final AsyncResult<PeriodicProductResult> result =
                    (AsyncResult<PeriodicProductResult>) data;
                     // Binding needs both a result without error and a valid response status. Any
                     // other result shows the error and destroys loader 1, so the next
                     // hideSubscribeButton takes the creation branch with a fresh bundle.
                     if (!result.hasError() && result.data.isValidResponseStatus()) {
                         PeriodicProductResult.Result value = result.data.getResult();
                         try {
                             // Outside the distribution region only a dialog is shown and nothing
                             // is bound.
                             if (!value.isDistributionRegion()) {
                                 fragment.showNoServiceRegionDialog();
                             } else {
                                 Product product = value.getProduct();
                                 // A missing product, or one with an empty id, counts as not
                                 // distributed; product stays unchanged in that case.
                                 if (product == null || TextUtils.isEmpty(product.id)) {
                                     fragment.showNotDistributedDialog();
                                 } else {
                                     fragment.product = product;
                                     fragment.itemId = product.name;
                                     fragment.setShareEnabled(product.hasDistributed());

                                     String thumbnail = product.thumbnail;
                                     String productName = product.name;
                                     String description = product.periodic_description;
                                     String authorName = product.author_name;
                                     String authorId = product.author_id;

                                     fragment.setDescription(description);
                                     fragment.bindAuthor(authorName, authorId);

                                     final String magazineName = product.magazine_name;
                                     final String magazineId = product.magazine_id;

                                     // Three cases for the magazine: no name hides the view; a
                                     // name without an id shows plain text; a name with an id
                                     // shows underlined text that opens the magazine's book list.
                                     if (TextUtils.isEmpty(magazineName)) {
                                         fragment.magazine.setVisibility(View.GONE);
                                     } else {
                                         if (TextUtils.isEmpty(magazineId)) {
                                             fragment.magazine.setText(magazineName);
                                         } else {
                                             Spanned text = Html.fromHtml("<u>"
                                                     + magazineName + "</u>");
                                             fragment.magazine.setText(text);
                                             fragment.magazine
                                             .setOnClickListener(new View.OnClickListener() {

                                                 @Override
                                                 public void onClick(View v) {
                                                     fragment.onSecondaryLinkClick(
                                                             magazineName, magazineId);
                                                 }
                                             });
                                         }
                                         fragment.magazine.setVisibility(View.VISIBLE);
                                     }

                                     String publisherName = product.publisher_name;
                                     if (TextUtils.isEmpty(publisherName)) {
                                         fragment.publisher.setVisibility(View.GONE);
                                     } else {
                                         fragment.publisher.setText(publisherName);
                                         fragment.publisher
                                         .setVisibility(View.VISIBLE);
                                     }

                                     // Share, list visibility and the related sections depend on
                                     // whether the product has been distributed.
                                     fragment.setListVisible(product.hasDistributed());
                                     fragment.bindProductInfo(thumbnail,
                                             productName, product.iineCount);
                                     fragment.setExplanation(product.explanation);

                                     if (product.missionSticker != null) {
                                         fragment.showStampCampaign(product.missionSticker);
                                     }
                                     
                                     if (value.hasRelateds()) {
                                         fragment.populateBooksOnSale(value.getRelateds());
                                     } else {
                                         fragment.hideBooksOnSale();
                                     }
                                     if (value.hasRecommends()) {
                                         fragment.populateRecommendedBooks(
                                                 value.getRecommends());
                                     } else {
                                         fragment.hideRecommendedBooks();
                                     }

                                     // showBooks, and so the subscribe button, runs only when the
                                     // response carries books.
                                     if (value.hasBooks()) {
                                         fragment.showBooks(value.getBooks(),
                                                 product.is_subscription, value.bookHasNext());
                                     }


                                     fragment.showContents();
                                     fragment.showHeaderShareButton();
                                 }
                             }
                         } catch (Exception e) {
                             Utils.showDefaultError(LineManga.getInstance());
                             if (AppConfig.DEBUG) {
                                 e.printStackTrace();
                             }
                         }
                         // Runs after every successful response, even if binding threw above.
                         if (fragment.isSubscribed(fragment.productId)) {
                             fragment.reloadBooks();
                         }
                     } else {
                         Utils.showError(fragment.getActivity(), result.error);
                         fragment.getLoaderManager().destroyLoader(1);
                     }
                     // Hides the loading indicator on both the success and the error path.
                     fragment.hideLoading();
        }

        @Override
        public void onLoaderReset(Loader<Object> loader) {
        }
    }

    /**
     * Target state for SubscriptionTask: true subscribes productId, false unsubscribes it.
     */
    public static class TaskParam {
        public String productId;
        public boolean subscribe;

        public TaskParam(String productId, boolean subscribe) {
            this.productId = productId;
            this.subscribe = subscribe;
        }
    }

    /**
     * Echoes the requested state once the API call has completed without throwing.
     */
    public static class TaskResult {
        public boolean subscribed;

        public TaskResult(boolean subscribed) {
            this.subscribed = subscribed;
        }
    }

    public static class SubscriptionTask extends AsyncTask<TaskParam, Void, TaskResult> {

        private Exception error;
        final PeriodicProductFragment fragment;

        public SubscriptionTask(PeriodicProductFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * Expects exactly one TaskParam. Any failure, including a wrong parameter count, is stored
         * in error and yields null, and onPostExecute checks error first.
         */
        private TaskResult updateSubscription(TaskParam... params) {
            try {
                if (params == null || params.length != 1) {
                    throw new IllegalArgumentException();
                }
                TaskParam param = params[0];

                SubscriptionAPI api = new SubscriptionAPI(fragment.getActivity());
                if (param.subscribe) {
                    api.subscribeProduct(param.productId);
                } else {
                    api.unsubscribeProduct(param.productId);
                }
                return new TaskResult(param.subscribe);
            } catch (Exception e) {
                error = e;
                return null;
            }
        }

        @Override
        protected TaskResult doInBackground(TaskParam... params) {
            return updateSubscription(params);
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            super.onPostExecute(result);

            // Skips all UI work if the fragment was detached while the request was running.
            if (fragment.isAdded()) {
                fragment.hideLoading();

                if (error != null) {
                    Utils.showError(fragment.getActivity(), error);
                } else {
                    // With error null the result is non-null, so the unsubscribed toast follows
                    // from a completed unsubscribe request.
                    if (result != null && result.subscribed) {
                        Toast.makeText(fragment.getActivity(), R.string.subscribed,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(fragment.getActivity(), R.string.unsubscribed,
                                Toast.LENGTH_SHORT).show();
                    }
                    // Re-runs loader 1 so the subscribed flag and button text come from the
                    // server, then reloads the books.
                    fragment.hideSubscribeButton();
                    fragment.reloadBooks();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background call; the matching hideLoading in
            // onPostExecute runs only while the fragment is still added.
            fragment.showLoading();
        }
    }

}
