/*
 * Lists the user's wish-listed products page by page, lets rows be opened or deleted, and toggles
 * an edit mode. loadData fetches the page after pageNumber and appends its rows to an adapter
 * built in onCreate, so the rows outlive the view. A delete confirmed in a dialog calls the API,
 * then removes the row and lowers totalCount. refreshHeader is the shared step after each change:
 * it puts the count in the title, switches between the list and the empty view, and syncs the edit
 * button and edit mode with the rows.
 */
package jp.quatenex.linemanga.android.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.LineMangaMainActivity;
import jp.quatenex.linemanga.android.adapter.WishListAdapter;
import jp.quatenex.linemanga.android.api.WishListApi;
import jp.quatenex.linemanga.android.api.WishListResponse;
import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.dialog.CommonDialog;
import jp.quatenex.linemanga.android.dialog.SimpleProgressDialogFragment;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;
import jp.quatenex.linemanga.android.utils.DebugLog;
import jp.quatenex.linemanga.android.utils.LineAnalyticsUtil;
import jp.quatenex.linemanga.android.utils.Utils;

public class WishListFragment extends BaseAutoLoadAndPagingListFragment {

    WishListAdapter adapter;

    private ListView listView;

    /**
     * Row chosen for deletion; the dialog's OK listener reads it when pressed.
     */
    BookDTO selectedBook;
    /**
     * Set when a delete request is sent and cleared in both API callbacks, so taps during a
     * pending delete are ignored.
     */
    boolean deleteInProgress;
    CommonDialog deleteDialog;
    WishListApi wishListApi;
    private TextView titleView;
    private TextView editButton;
    private View emptyView;

    /**
     * Server total of wish-listed items. -1 means no page has loaded yet, which keeps the count
     * out of the title and keeps the empty view hidden.
     */
    int totalCount = -1;

    public WishListFragment() {
        super();
        wishListApi = LineManga.createApi(WishListApi.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here rather than in onCreateView so loaded rows and paging state survive
        // destroying and re-creating the view.
        adapter = new WishListAdapter(getActivity());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugLog.trace();
        final View wishListFragment = inflater.inflate(R.layout.wish_list_fragment, container, false);

        titleView = (TextView) wishListFragment.findViewById(jp.quatenex.linemanga.android.R.id.header_center_text_title);
        titleView.setVisibility(View.VISIBLE);

        editButton = (TextView) wishListFragment.findViewById(jp.quatenex.linemanga.android.R.id.header_right_text);
        editButton.setVisibility(View.VISIBLE);
        editButton.setOnClickListener(new OnEditButtonClickListener());

        emptyView = wishListFragment.findViewById(jp.quatenex.linemanga.android.R.id.empty_view);
        // Stays hidden until refreshHeader sees a server total of zero with no rows.
        emptyView.setVisibility(View.GONE);

        Button emptyButton = (Button) wishListFragment.findViewById(jp.quatenex.linemanga.android.R.id.wish_list_empty_button);
        emptyButton.setOnClickListener(new OnEmptyButtonClickListener());

        listView = (ListView) wishListFragment.findViewById(jp.quatenex.linemanga.android.R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Header and footer rows were added with null data, so the null check skips them;
                // getItemAtPosition already accounts for the header offset.
                final BookDTO book = (BookDTO) parent.getItemAtPosition(position);
                if (book == null)
                    return;
                ItemType type = book.getType();
                switch (type) {
                    case PRODUCT:
                        // Only product rows react. A click reported with the delete button's view
                        // asks for confirmation; any other click opens the product.
                        if (view.getId() == jp.quatenex.linemanga.android.R.id.delete_button) {
                            // 二度押し防止
                            if (deleteInProgress)
                                return;

                            selectedBook = book;
                            deleteDialog = new CommonDialog.DialogBuilder(getActivity())
                                    .setMessageText(getString(R.string.delete_from_list_confirm))
                                    .setOkText(getString(R.string.delete))
                                    .setCancelText(getString(com.tapjoy.android.R.string.cancel))
                                    .setOkListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(final View view) {
                                            if (selectedBook != null) {
                                                Product product = selectedBook.getProduct();

                                                if (product != null) {
                                                    final String productId = product.id;
                                                    // Copied so the row removed on success is the one
                                                    // confirmed here, even if selectedBook changes
                                                    // before the reply.
                                                    final BookDTO deletedBook = selectedBook;

                                                    DebugLog.d("productId:%s", productId);
                                                    deleteInProgress = true;
                                                    DebugLog.trace();
                                                    final SimpleProgressDialogFragment dialog = SimpleProgressDialogFragment.newInstance();
                                                    // The progress dialog cannot be cancelled, so it
                                                    // stays until a callback dismisses it. It is shown
                                                    // under its class name as tag so the callbacks can
                                                    // find it through the fragment manager.
                                                    dialog.setCancelable(false);
                                                    dialog.show(getFragmentManager(), SimpleProgressDialogFragment.class.getSimpleName());
                                                    wishListApi.deleteWishList(productId).enqueue(new DefaultErrorApiCallback<ApiResponse>() {

                                                        @Override
                                                        public void success(ApiResponse response) {
                                                            super.success(response);

                                                            // Cleared before the isAdded check so deleting works
                                                            // again even if the reply arrives while the fragment
                                                            // is detached.
                                                            WishListFragment.this.deleteInProgress = false;
                                                            // UI changes are skipped once the fragment is no
                                                            // longer attached to an activity.
                                                            if (WishListFragment.this.isAdded() && WishListFragment.this.getActivity() != null) {
                                                                DebugLog.trace();
                                                                FragmentManager fm = getFragmentManager();
                                                                if (fm != null) {
                                                                    SimpleProgressDialogFragment dialog = (SimpleProgressDialogFragment) fm
                                                                            .findFragmentByTag(SimpleProgressDialogFragment.class.getSimpleName());
                                                                    DebugLog.d("dialog = " + dialog);
                                                                    if (dialog != null) {
                                                                        dialog.onDismiss(dialog.getDialog());
                                                                    }
                                                                }
                                                                // Example: a total of 12 drops to 11, and
                                                                // refreshHeader shows the new count without
                                                                // reloading the list.
                                                                WishListFragment.this.totalCount--;
                                                                WishListFragment.this.adapter.remove(deletedBook);
                                                                WishListFragment.this.refreshHeader();
                                                                WishListFragment.this.adapter.notifyDataSetChanged();
                                                            }
                                                        }

                                                        @Override
                                                        public void failure(ApiResponse response) {
                                                            super.failure(response);

                                                            // On failure only the flag and the progress dialog
                                                            // are reset; the row stays in the list.
                                                            WishListFragment.this.deleteInProgress = false;
                                                            if (WishListFragment.this.isAdded() && WishListFragment.this.getActivity() != null) {
                                                                DebugLog.trace();
                                                                FragmentManager fm = getFragmentManager();
                                                                if (fm != null) {
                                                                    SimpleProgressDialogFragment dialog = (SimpleProgressDialogFragment) fm
                                                                            .findFragmentByTag(SimpleProgressDialogFragment.class.getSimpleName());
                                                                    DebugLog.d("dialog = " + dialog);
                                                                    if (dialog != null) {
                                                                        dialog.onDismiss(dialog.getDialog());
                                                                    }
                                                                }
                                                            }
                                                        }

                                                    });
                                                }
                                            }
                                            // Runs whether or not a request was sent, for example
                                            // when the selected book has no product.
                                            deleteDialog.dismiss();
                                        }
                                    })
                                    .showWithTag(getChildFragmentManager(), "deletionTip");
                            WishListFragment.this.setCommonDialog(deleteDialog);
                        } else {
                            openProduct(book.getProduct(), false);
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        // The footer's progress container becomes footerProgressView and starts hidden.
        View footer = inflater.inflate(R.layout.paging_footer, listView, false);
        View progressBarContainer = footer.findViewById(jp.quatenex.linemanga.android.R.id.footer_progress_bar_base);
        progressBarContainer.setVisibility(View.GONE);
        // Header and footers are added before setAdapter, which older platform versions require.
        // They are passed as not selectable and carry no data.
        listView.addFooterView(footer, null, false);
        listView.addHeaderView(inflater.inflate(R.layout.header_extra_space, listView, false), null, false);
        listView.addFooterView(inflater.inflate(R.layout.footer_extra_space, listView, false), null, false);

        // loadingView and footerProgressView are base-class fields, filled here from this layout.
        loadingView = wishListFragment.findViewById(jp.quatenex.linemanga.android.R.id.progress);
        listView.setAdapter(adapter);
        footerProgressView = progressBarContainer;
        hideFooterProgress();
        listView.setOnScrollListener(new AutoPagingListScrollListener());
        // On first creation totalCount is -1, so this shows the plain title and the list, and
        // hides the edit button because the adapter has no rows.
        refreshHeader();
        return wishListFragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tracks this screen with an empty parameter map each time it resumes.
        LineAnalyticsUtil.trackScreenWithParams("favorite_store_product", new HashMap<String, String>());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        onEditModeDisabled();
    }

    @Override
    protected final void loadData() {
        // Blocks a second request while one is running; loadNextPage also goes through here.
        if (isLoading) {
            return;
        }
        showLoading();
        // Requests the page after the last loaded one. For example, pageNumber 0 asks for page 1,
        // and a reply with page 1 and hasNext true lets the next call ask for page 2.
        wishListApi.getWishList(pageNumber + 1).enqueue(new DefaultErrorApiCallback<WishListResponse>() {
            @Override
            public void success(WishListResponse apiResponse) {
                super.success(apiResponse);
                // Paging state and rows change only while attached, but hideLoading runs in either
                // case so the loading state is always cleared.
                if (WishListFragment.this.isAdded()) {
                    WishListResponse.Result result = apiResponse.getResult();
                    WishListFragment.this.autoLoading = result.isHasNext();
                    WishListFragment.this.pageNumber = result.getPage();
                    WishListFragment.this.totalCount = result.getTotalCount();
                    if (result.hasData()) {
                        WishListFragment.this.adapter.addAll(result.getList());
                    }
                    WishListFragment.this.adapter.notifyDataSetChanged();
                    refreshHeader();
                }
                WishListFragment.this.hideLoading();
            }

            @Override
            public void failure(ApiResponse apiResponse) {
                super.failure(apiResponse);
                WishListFragment.this.hideLoading();
            }
        });
    }

    final void refreshHeader() {
        String title;
        if (adapter == null) {
            title = getString(R.string.wish_list);
            titleView.setText(title);
        } else {
            // Example: a total of 7 gives the wish_list text followed by the count from
            // Utils.formatCountMax999 in parentheses. While the total is -1, the title has no
            // count.
            if (totalCount >= 0) {
                title = getString(R.string.wish_list) + " (" + Utils.formatCountMax999(totalCount) + ")";
                titleView.setText(title);
            } else {
                title = getString(R.string.wish_list);
                titleView.setText(title);
            }

            // The empty view needs both no rows and a server total of exactly 0, so the list stays
            // visible before the first reply.
            if (adapter.getCount() == 0 && totalCount == 0) {
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                listView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
        }

        // The edit button reads the empty view's visibility set just above, so it must be updated
        // after it.
        updateEditButton();
        updateListState();
    }

    private void updateEditButton() {
        // The label follows the current mode before the check below may turn that mode off.
        if (adapter.editMode) {
            editButton.setText(R.string.done);
            editButton.setSelected(true);
        } else {
            editButton.setText(R.string.edit);
            editButton.setSelected(false);
        }

        // With nothing to edit, the button is hidden and edit mode is forced off.
        if (emptyView.getVisibility() == View.VISIBLE || adapter.getCount() <= 0) {
            editButton.setVisibility(View.GONE);
            adapter.setEditMode(false);
            onEditModeDisabled();
        } else {
            editButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Edit-mode hooks of the paging list: the delete buttons are the adapter's own edit state, so
     * the screen has nothing more to switch.
     */
    private void onEditModeEnabled() {
    }

    private void onEditModeDisabled() {
    }

    /**
     * Passes the adapter's edit state to the matching hook.
     */
    private void updateListState() {
        if (adapter.editMode) {
            onEditModeEnabled();
        } else {
            onEditModeDisabled();
        }
    }

    class OnEditButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Flips the adapter's mode, then refreshes the button label and the hooks.
            boolean change = !adapter.editMode;
            adapter.setEditMode(change);
            updateEditButton();
            updateListState();
        }
    }

    class OnEmptyButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The host activity must be LineMangaMainActivity, or the cast below fails.
            String title = getString(R.string.sell_ranking);
            ((LineMangaMainActivity) getActivity()).openRanking(title);
            // The rows are dropped, paging is reset to 0 and autoLoading is turned off, so a later
            // loadData starts again from page 1.
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
            }
            pageNumber = 0;
            autoLoading = false;
        }
    }

    /**
     * Paging reuses loadData, so the isLoading guard and the pageNumber + 1 request apply to every
     * next page.
     */
    @Override
    protected final void loadNextPage() {
        loadData();
    }

    /**
     * Hands the base class the same adapter that is bound to the list.
     */
    @Override
    protected final BaseAdapter getAdapter() {
        return adapter;
    }

}
