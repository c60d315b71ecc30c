/*
 * Shows the user's subscribed books in a paged grid, loaded one page at a time from
 * SubscriptionApi. onCreate builds the adapter and lists once per instance, onCreateView wires the
 * views and listeners, and onActivityCreated re-shows any cached books and reloads when the list
 * is empty or the promo flag is set. Scrolling near the end calls loadNextPage, which appends each
 * page to both the books list and the adapter. A requestGeneration counter lets reload discard
 * responses from requests it has superseded. A header button toggles edit mode, and clicking an
 * item's charge area asks to unsubscribe and removes that item on success.
 */
package jp.quatenex.linemanga.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.linebd.lbdmanga.R;
import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.LineMangaBaseTabActivity;
import jp.quatenex.linemanga.android.LineMangaMainActivity;
import jp.quatenex.linemanga.android.adapter.PeriodicBookshelfAdapter;
import jp.quatenex.linemanga.android.api.SubscriptionApi;
import jp.quatenex.linemanga.android.api.SubscriptionListResponse;
import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.data.IndiesProduct;
import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.dialog.CommonDialog;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;
import jp.quatenex.linemanga.android.service.DownloadService;
import jp.quatenex.linemanga.android.service.ServiceUtil;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.ui.HeaderFooterGridView;
import jp.quatenex.linemanga.android.utils.CheckIntervalBoolean;
import jp.quatenex.linemanga.android.utils.LineAnalyticsUtil;
import jp.quatenex.linemanga.android.utils.PrefUtils;
import jp.quatenex.linemanga.android.utils.SubscriptionTaskHelper;
import jp.quatenex.linemanga.android.utils.Utils;

/**
 * Implements OnShouldScrollToTop so the main activity can call scrollToTop; onCreateView registers
 * the fragment as that listener.
 */
public class PeriodicBookShelfFragment extends BaseInTabContentAndProgressFragment implements LineMangaMainActivity.OnShouldScrollToTop {

    /**
     * Header text that toggles edit mode; its label and visibility are reset by updateEditButton.
     */
    private TextView editButton;
    HeaderFooterGridView bookList;
    /**
     * Created in onCreate rather than onCreateView, so its items outlive a recreated view; it
     * holds what is displayed, separately from the books field.
     */
    PeriodicBookshelfAdapter adapter;
    private View emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.periodic_bookshelf_fragment, container, false);
        bindViews(view);

        // Forced visible here, but updateEditButton hides it again whenever the empty view is
        // showing.
        editButton = view.findViewById(jp.quatenex.linemanga.android.R.id.header_right_text);
        editButton.setVisibility(View.VISIBLE);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleEditMode();
            }
        });

        bookList = view.findViewById(jp.quatenex.linemanga.android.R.id.list);
        View headerExtraSpace = inflater.inflate(R.layout.header_extra_space, bookList, false);
        View freeInTab = inflater.inflate(R.layout.header_extra_free_in_tab_first_item, bookList, false);

        // Headers and footers are added as non-selectable; their count matters later, because grid
        // positions include the two headers.
        bookList.addHeaderView(headerExtraSpace, false);
        bookList.addHeaderView(freeInTab, false);
        View footerExtraSpaceForList = inflater.inflate(R.layout.footer_extra_space_for_list, bookList, false);
        View footerExtraSpace = inflater.inflate(R.layout.footer_extra_space, bookList, false);
        bookList.addFooterView(footerExtraSpaceForList, false);
        bookList.addFooterView(footerExtraSpace, false);

        // Tablets lay books out in two columns, phones in one.
        int columnNumber = Utils.isTablet(getActivity()) ? 2 : 1;
        bookList.setNumColumns(columnNumber);
        bookList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // When checkInterval reports true, the click is dropped entirely.
                if (itemClickInterval.checkInterval()) {
                    return;
                }

                // The position is a grid position, so the item is looked up through the grid's own
                // adapter rather than the adapter field; the result may be null and is checked
                // before use.
                final BookDTO dto = (BookDTO) parent.getAdapter().getItem(position);

                // A click whose view id is charge_background is treated as an unsubscribe request
                // and confirmed in a dialog before anything is sent.
                if (view.getId() == jp.quatenex.linemanga.android.R.id.charge_background) {
                    CommonDialog.DialogBuilder builder = new CommonDialog.DialogBuilder(getActivity());
                    builder.setMessageText(getString(R.string.unsubscribe_confirm))
                            .setCancelText(getString(com.tapjoy.android.R.string.cancel))
                            .setOkText(getString(R.string.delete))
                            .setOkListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    if (dto != null) {
                                        if (taskHelper == null) {
                                            taskHelper = new SubscriptionTaskHelper();
                                        }
                                        // The progress view stays up until either callback below
                                        // hides it.
                                        showProgressView();
                                        // Passing false as the subscribed flag unsubscribes this
                                        // book's type and id.
                                        SubscriptionTaskHelper.setSubscribed(dto.getType(), dto.getId(), false, new DefaultErrorApiCallback<ApiResponse>() {
                                            @Override
                                            public void failure(ApiResponse r) {
                                                super.failure(r);
                                                hideProgress();
                                            }

                                            @Override
                                            public void success(ApiResponse apiResponse) {
                                                super.success(apiResponse);
                                                hideProgress();

                                                // Removes only the first adapter entry whose id
                                                // matches the unsubscribed book, then stops
                                                // scanning.
                                                for (int i = 0; i <= adapter.getCount() - 1; i++) {
                                                    BookDTO book = adapter.getItem(i);

                                                    if (book != null && dto.getId().equals(book.getId())) {
                                                        adapter.remove(book);
                                                        adapter.notifyDataSetChanged();
                                                        break;
                                                    }
                                                }

                                                refreshTabs();
                                            }
                                        });
                                    }

                                    // The dialog is dismissed as soon as the request is started,
                                    // without waiting for its result, and also when dto is null.
                                    if (dialog != null && dialog.isDialogShowing()) {
                                        dialog.dismiss();
                                    }

                                }
                            });
                    // Kept in a field so the OK listener above can dismiss the same dialog.
                    dialog = builder.dialog;
                    dialog.show(getChildFragmentManager(), "deletionTip");
                    // Returning here keeps an unsubscribe click from also opening the book or
                    // being tracked as a book click.
                    return;
                }

                // In edit mode, ordinary item clicks do nothing.
                if (!adapter.editMode) {
                    if (dto != null) {

                        openBookDto(dto);

                        // The click target set here is overwritten by the type switch; for any
                        // other type the method returns before tracking, after the book has
                        // already been opened.
                        LineAnalyticsUtil.ParamBuilder param = new LineAnalyticsUtil.ParamBuilder();
                        param
                                .setScreen("bookshelf_periodic")
                                .setMenu("bookshelf_periodic_list")
                                .setClickTarget("series_list")
                                .setPosition(position);
                        switch (dto.getType()) {
                            case PRODUCT:
                                Product product = dto.getProduct();
                                param.setClickTarget("periodic").setProductId(product.id);
                                break;
                            case INDIES_PRODUCT:
                                IndiesProduct indiesProduct = dto.getIndiesProduct();
                                param.setClickTarget("indies").setProductId(indiesProduct.getId());
                                break;
                            default:
                                return;
                        }
                        LineAnalyticsUtil.trackClick(param.params);
                    }
                }
            }
        });

        bookList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Prefetches when the last visible position comes within five of the total, which
                // includes the four header and footer views. With 20 books the total is 24, so
                // first 15 plus 5 visible gives 20, which is at least 19, and the next page loads.
                // A visibleItemCount of zero, before layout, never triggers a load.
                if (visibleItemCount != 0
                        && firstVisibleItem + visibleItemCount >= totalItemCount - 5
                        && !loading
                        && hasNext) {
                    loadNextPage();
                }

                // log impressions of visible items not logged yet
                if (!scrollInterval.checkInterval() && !books.isEmpty()) {
                    // Any failure while logging impressions is swallowed, and its stack trace is
                    // printed only when debugging is enabled.
                    try {
                        LineAnalyticsUtil.ParamBuilder param = new LineAnalyticsUtil.ParamBuilder();
                        param
                                .setScreen("bookshelf_periodic")
                                .setMenu("bookshelf_periodic_list");
                        LineAnalyticsUtil.ItemListBuilder itemListBuilder = new LineAnalyticsUtil.ItemListBuilder();

                        // Shifts the grid position past the header views so it indexes books. With
                        // two headers, firstVisibleItem 0 and 6 visible items, the range starts at
                        // -2 and is clamped to 0..3, or to 0..2 when books holds 3 entries.
                        firstVisibleItem = firstVisibleItem - bookList.getHeaderViewCount();

                        int endVisibleItem = firstVisibleItem + visibleItemCount - 1;
                        endVisibleItem = Math.min(endVisibleItem, books.size() - 1);
                        firstVisibleItem = Math.max(firstVisibleItem, 0);

                        for (int i = firstVisibleItem; i <= endVisibleItem; ++i) {
                            BookDTO book = books.get(i);

                            // Each product id is logged once per fragment instance, because
                            // loggedProductIds is never cleared, not even by reload.
                            if (book != null && !loggedProductIds.contains(book.id)) {
                                itemListBuilder.addItem(-1, "product_id", book.id);
                                loggedProductIds.add(book.id);
                            }
                        }

                        // An impression event is sent only when this scroll revealed at least one
                        // id that was not logged before.
                        if (!CollectionUtils.isEmpty(itemListBuilder.items)) {
                            param.setItemList(itemListBuilder.toString());
                            LineAnalyticsUtil.trackImpression(param.params);
                        }

                    } catch (Exception e) {
                        if (AppConfig.debugEnabled) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        // The adapter is attached after the headers and footers have been added.
        bookList.setAdapter(adapter);
        // The empty state shows a message, an illustration and one button that switches to the
        // FREE tab; its second button is hidden.
        emptyView = view.findViewById(jp.quatenex.linemanga.android.R.id.empty_view_base);
        TextView emptyText = emptyView.findViewById(jp.quatenex.linemanga.android.R.id.empty_text);
        emptyText.setText(R.string.bookshelf_serial_empty);
        ImageView imageView = emptyView.findViewById(jp.quatenex.linemanga.android.R.id.image);
        imageView.setImageResource(R.drawable.illust_edward);

        Button gotoButton = emptyView.findViewById(jp.quatenex.linemanga.android.R.id.empty_button_1);
        gotoButton.setText(R.string.go_to_serial_comic_top);
        gotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(LineMangaBaseTabActivity.TabType.FREE);
            }
        });

        emptyView.findViewById(jp.quatenex.linemanga.android.R.id.empty_button_2).setVisibility(View.GONE);

        // Sets the initial empty, edit-button and edit-action state before the view is returned.
        updateViews();
        if (getActivity() instanceof LineMangaMainActivity) {
            ((LineMangaMainActivity) getActivity()).scrollToTopListener = this;
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Books cached from an earlier view are redrawn with clear set, so the adapter does not
        // hold them twice.
        if (CollectionUtils.isNotEmpty(books)) {
            showBooks(books, true);
        }
        // A reload clears the books field, but the adapter keeps showing the old items until the
        // first page arrives and replaces them.
        if (LineManga.getInstance().promoEnabled || CollectionUtils.isEmpty(books)) {
            reload();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-evaluates the empty state and edit controls each time the fragment becomes visible.
        updateViews();
    }

    @Override
    public void onResume() {
        super.onResume();

        LineAnalyticsUtil.trackScreen("bookshelf_periodic");
    }

    /**
     * Throttles item clicks; see the check at the top of the click listener.
     */
    CheckIntervalBoolean itemClickInterval;
    /**
     * Throttles impression logging during scrolling.
     */
    CheckIntervalBoolean scrollInterval;
    /**
     * Every book received across all loaded pages, in arrival order; the impression code indexes
     * into this list by grid position.
     */
    List<BookDTO> books;
    List<String> loggedProductIds;

    /**
     * The last page number reported by the server, or 0 before any page has loaded.
     */
    private int page;

    /**
     * True while a page request is pending; it also keeps the empty view hidden during a load.
     */
    boolean loading;
    /**
     * Taken from each response; once false, scrolling stops requesting pages until a reload sets
     * it back to true.
     */
    boolean hasNext;
    /**
     * Bumped by reload; each request captures it, so callbacks from older requests return without
     * touching any state.
     */
    private int requestGeneration;
    private SubscriptionApi subscriptionApi = LineManga.createApi(SubscriptionApi.class);

    /**
     * The loading flag makes overlapping calls no-ops until the pending request succeeds or fails,
     * or a reload supersedes it.
     */
    final void loadNextPage() {
        if (loading) {
            return;
        }
        loading = true;
        showProgressView();
        // A stale callback returns before resetting loading, because reload has already reset it.
        final int generation = requestGeneration;

        subscriptionApi
                .getSubscriptionList(page + 1)
                .enqueue(new DefaultErrorApiCallback() {
                    @Override
                    public void success(ApiResponse r) {
                        if (generation != requestGeneration) {
                            return;
                        }
                        SubscriptionListResponse response = (SubscriptionListResponse) r;
                        super.success(response);
                        hideProgress();
                        loading = false;
                        // Books are appended even when the fragment is detached; only the adapter
                        // update is skipped.
                        books.addAll(response.getResult().getSubscriptions());
                        // The page number comes from the server rather than being incremented
                        // locally.
                        page = response.getResult().getPage();
                        hasNext = response.getResult().isHasNext();
                        // Any successful page clears the promo flag, so later lifecycle passes do
                        // not reload just for it.
                        LineManga.getInstance().promoEnabled = false;
                        // Page 1 clears the adapter, which lets a reload replace old content,
                        // while later pages append to it.
                        if (isAdded() && getActivity() != null)
                            showBooks(response.getResult().getSubscriptions(), page == 1);
                    }

                    @Override
                    public void failure(ApiResponse r) {
                        if (generation != requestGeneration) {
                            return;
                        }
                        super.failure(r);
                        hideProgress();
                        loading = false;
                    }
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These are created once per fragment instance, so the data survives when onCreateView
        // runs again.
        adapter = new PeriodicBookshelfAdapter(getActivity());
        itemClickInterval = new CheckIntervalBoolean();
        scrollInterval = new CheckIntervalBoolean();
        books = new ArrayList<>();
        loggedProductIds = new ArrayList<>();
    }

    /**
     * The books parameter shadows the field and holds only one page's items; null entries are
     * skipped. If the page is empty while in edit mode, edit mode is left. Any exception in the
     * body is silently ignored.
     */
    private void showBooks(List<BookDTO> books, boolean clear) {
        try {
            if (clear) {
                adapter.clear();
            }

            if (CollectionUtils.isNotEmpty(books)) {
                for (BookDTO book : books) {
                    if (book != null) {
                        adapter.add(book);
                    }
                }
            } else if (adapter.editMode) {
                toggleEditMode();
            }

            updateViews();
            showContent();

            // On tablets the official-account popup is simply marked as shown. On phones the
            // parent is asked to check, but only when the popup was not shown yet, the page has
            // books, no download is in progress, and the parent is a BookShelfFragment.
            if (Utils.isTablet(getActivity())) {
                PrefUtils.getInstance(getActivity()).setLineOfficialAccountPopupShown();
            } else if (!PrefUtils.getInstance(getActivity()).isLineOfficialAccountPopupShown()
                    && !CollectionUtils.isEmpty(books)
                    && (!ServiceUtil.isServiceRunning(getActivity()) || DownloadService.getInstance().getItemCount() == 0)
                    && getParentFragment() instanceof BookShelfFragment) {
                ((BookShelfFragment) getParentFragment()).checkOfficialAccountStatus();
            }
        } catch (Exception e) {
        }
    }

    private void updateViews() {
        updateEmptyState();
        updateEditButton();
        updateEditActions();
    }

    private void updateEmptyState() {
        // The empty view appears only when the adapter is empty and no request is pending, so the
        // grid stays visible during the first load.
        if (adapter.getCount() == 0 && !loading) {
            bookList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            bookList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    private void updateEditButton() {
        boolean editMode = adapter.editMode;
        if (editMode) {
            editButton.setText(R.string.done);
        } else {
            editButton.setText(R.string.edit);
        }
        editButton.setSelected(editMode);
        // This depends on updateEmptyState having run first, which is the order updateViews uses.
        if (emptyView.getVisibility() == View.VISIBLE) {
            editButton.setVisibility(View.GONE);
        } else {
            editButton.setVisibility(View.VISIBLE);
        }
    }

    private void updateEditActions() {
        if (adapter.editMode) {
            onReloadRequested();
        } else {
            onScrollToTopRequested();
        }
    }

    /**
     * Flips the adapter's edit mode, refreshes the button and actions, and locks the parent's tabs
     * while editing; the cast requires the parent to be a BookShelfFragment. Leaving edit mode
     * reloads if the promo flag is set, and entering it sends a screen impression and a click
     * event.
     */
    final void toggleEditMode() {
        boolean editMode = !adapter.editMode;
        adapter.setEditMode(editMode);
        updateEditButton();
        updateEditActions();
        ((BookShelfFragment) getParentFragment()).setTabsLocked(editMode);
        if (!editMode && LineManga.getInstance().promoEnabled) {
            reload();
        }
        if (editMode) {
            LineAnalyticsUtil.trackScreenImpression("bookshelf_periodic", "bookshelf_periodic_edit");
            LineAnalyticsUtil.ParamBuilder param = new LineAnalyticsUtil.ParamBuilder();
            param
                    .setScreen("bookshelf_periodic")
                    .setMenu("bookshelf_periodic_edit")
                    .setClickTarget("edit");
            LineAnalyticsUtil.trackClick(param.params);
        }
    }

    /**
     * Holds the latest unsubscribe confirmation so its OK listener can dismiss it.
     */
    CommonDialog dialog;

    SubscriptionTaskHelper taskHelper;

    /**
     * Restarts paging from page 1. The books list is cleared now, but the adapter is cleared only
     * when page 1 arrives. The generation bump makes any in-flight response be ignored, and
     * resetting loading lets loadNextPage's guard pass straight away.
     */
    private void reload() {
        hasNext = true;
        page = 0;
        books.clear();
        requestGeneration++;
        loading = false;
        loadNextPage();
    }

    @Override
    public final void scrollToTop() {
        // bookList is null until onCreateView has run.
        if (bookList != null) {
            bookList.smoothScrollToPosition(0);
        }
    }
}
