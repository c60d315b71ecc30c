/*
 * Shows a paged list of purchase-history entries in a ListView fed by
 * BookPurchaseHistoryListLoadAdapter, with empty-state text, button and image chosen from the
 * history type stored in the arguments. The adapter reports loading through the
 * LoadingAdapterEventListener callbacks, which show a full-screen progress view for the first page
 * and a footer spinner for later pages. A BookStatusObserver (registered in onCreate) and an
 * EventBus subscription (made in onCreateView) refresh download states or drop expired books, and
 * each is released in the matching teardown method. onDestroy also cancels any request the adapter
 * still has running.
 */
package jp.quatenex.linemanga.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.LineMangaBaseTabActivity;
import jp.quatenex.linemanga.android.LineMangaMainActivity;
import jp.quatenex.linemanga.android.adapter.BookPurchaseHistoryListLoadAdapter;
import jp.quatenex.linemanga.android.api.BookApi;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.BookDetailResult;
import jp.quatenex.linemanga.android.data.BuyHistory;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.dialog.SimpleProgressDialogFragment;
import jp.quatenex.linemanga.android.download.BookStatusListener;
import jp.quatenex.linemanga.android.download.BookStatusObserver;
import jp.quatenex.linemanga.android.eventbus.NoBookFileFoundEvent;
import jp.quatenex.linemanga.android.network.ApiCallback;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;
import jp.quatenex.linemanga.android.realm.BookShelfManager;
import jp.quatenex.linemanga.android.realm.object.BookShelfData;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.utils.CheckIntervalBoolean;
import jp.quatenex.linemanga.android.utils.Consts;
import jp.quatenex.linemanga.android.utils.DebugLog;
import jp.quatenex.linemanga.android.utils.Utils;
import jp.quatenex.linemanga.android.utils.ViewerUtil;

public class BookPurchaseHistoryListFragment extends BaseSearchListTouchDetectFragment implements BookPurchaseHistoryListLoadAdapter.LoadingAdapterEventListener {
    private ListView listView;
    private View progressView;
    private ViewGroup footerProgressBar;
    private View emptyViewBase;
    private View baseView;
    /**
     * Kept across view recreation: onCreateView reuses an existing adapter, so loaded pages and
     * paging state survive a back navigation.
     */
    BookPurchaseHistoryListLoadAdapter loadAdapter;
    /**
     * Throttles list taps; when checkInterval returns true the tap is ignored.
     */
    private CheckIntervalBoolean clickIntervalCheck;

    private View footerView;
    /**
     * Set by onResume and onPause so the expiry message is only shown while this fragment is in
     * the foreground.
     */
    private boolean paused;
    private BookStatusObserver statusObserver;
    private BookApi bookApi = LineManga.createApi(BookApi.class);

    /**
     * Callbacks from statusObserver; each one ignores events that arrive before the adapter
     * exists.
     */
    private BookStatusListener bookStatusListener = new BookStatusListener() {
        @Override
        public final void onDownloadFinished(Book book) {
            if (loadAdapter != null) {
                loadAdapter.updateDownloadStates(null);
            }
        }

        @Override
        public final void onAddedToBookshelf(Book book) {
            if (loadAdapter != null) {
                loadAdapter.updateDownloadStates(null);
            }
        }

        // A null book returns at once. An empty id skips the removal but still shows the expiry
        // message when not paused.
        @Override
        public final void onTermExpired(Book book) {
            if (loadAdapter != null) {
                if (book == null) {
                    return;
                }
                // remove the expired book from the list
                BookPurchaseHistoryListLoadAdapter adapter = loadAdapter;
                String id = book.id;
                // Holds the adapter's own lock so the scan and removal cannot interleave with
                // other changes to its item list.
                synchronized (adapter.lock) {
                    if (!TextUtils.isEmpty(id)) {
                        for (int i = 0; i < adapter.getCount(); i++) {
                            BuyHistory item = adapter.getItem(i);
                            if (item != null && id.equals(item.bookId)) {
                                adapter.remove(item);
                                // Only the first row with a matching bookId is removed.
                                // notifyDataSetChanged runs even when no row matched.
                                break;
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
                if (!paused) {
                    ViewerUtil.showFixedTermMessage(getString(R.string.bookshelf_expiration_notice_per_book, book.getDisplayName()), getFragmentManager());
                }
            }
        }
    };

    public BookPurchaseHistoryListFragment() {
    }

    /**
     * Type and search word go into the arguments so they survive recreation; getHistoryType and
     * getSearchWord read them back. The search word may be null, as the tab root passes.
     */
    public static BookPurchaseHistoryListFragment newInstance(Consts.BookPurchaseHistoryType type, String searchWord) {
        BookPurchaseHistoryListFragment instance = new BookPurchaseHistoryListFragment();
        Bundle b = new Bundle();
        b.putSerializable("key_book_purchase_history_type", type);
        b.putString("key_book_purchase_history_search_word", searchWord);
        instance.setArguments(b);
        return instance;
    }

    public final String getSearchWord() {
        return getArguments().getString("key_book_purchase_history_search_word");
    }

    private boolean isPeriodic() {
        return getHistoryType() == Consts.BookPurchaseHistoryType.PERIODIC;
    }

    private Consts.BookPurchaseHistoryType getHistoryType() {
        return (Consts.BookPurchaseHistoryType) getArguments().getSerializable("key_book_purchase_history_type");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unregister in onDestroy, so status callbacks can arrive even while the view
        // is torn down; hence the null checks in the listener.
        statusObserver = new BookStatusObserver(bookStatusListener);
        statusObserver.register(getActivity());
        clickIntervalCheck = new CheckIntervalBoolean();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Paired with unregister in onDestroyView, so NoBookFileFoundEvent is only delivered while
        // the view exists.
        EventBus.getDefault().register(this);

        View top = inflater.inflate(R.layout.book_purchase_history_list_main, container,
                false);
        baseView = top.findViewById(jp.quatenex.linemanga.android.R.id.base);
        listView = (ListView) top.findViewById(jp.quatenex.linemanga.android.R.id.list);
        emptyViewBase = top.findViewById(jp.quatenex.linemanga.android.R.id.empty_view_base);
        TextView emptyText = (TextView) emptyViewBase.findViewById(jp.quatenex.linemanga.android.R.id.empty_text);
        Button mEmptyButton1 = (Button) emptyViewBase.findViewById(jp.quatenex.linemanga.android.R.id.empty_button_1);
        ImageView emptyImage = (ImageView) emptyViewBase
                .findViewById(jp.quatenex.linemanga.android.R.id.image);
        View mEmptyButton2 = emptyViewBase.findViewById(jp.quatenex.linemanga.android.R.id.empty_button_2);
        mEmptyButton2.setVisibility(View.GONE);

        // SEARCH hides the store button since there is nowhere to send the user; other types show
        // a button whose target depends on isPeriodic.
        if (getHistoryType() == Consts.BookPurchaseHistoryType.SEARCH) {
            emptyText.setText(R.string.book_not_found);
            mEmptyButton1.setVisibility(View.GONE);

            emptyImage.setImageResource(R.drawable.illust_edward);
        } else {
            emptyText
                    .setText(isPeriodic() ? R.string.no_purchased_serial_comic : R.string.purchase_history_label_empty);

            mEmptyButton1.setText(isPeriodic() ? R.string.go_to_serial_comic_top : R.string.visit_store);
            mEmptyButton1.setOnClickListener(new OnEmptyButtonClickListener());
            mEmptyButton1.setVisibility(View.VISIBLE);

            emptyImage.setImageResource(R.drawable.illust_edward_small);
        }

        emptyViewBase.setVisibility(View.GONE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> list, View view, int position,
                    long id) {

                DebugLog.debug("position:%d", position);
                // Drops taps that come too soon after the previous one, so a double tap cannot
                // start two requests.
                if (clickIntervalCheck.checkInterval()) {
                    return;
                }

                BuyHistory buy = (BuyHistory) list.getItemAtPosition(position);
                if (buy == null) {
                    return;
                }

                // Only taps reported with the download button's id go through the downloadState
                // switch. State 0 fetches book details and state 2 opens the shelf copy. Any other
                // state does nothing.
                if (view.getId() == jp.quatenex.linemanga.android.R.id.downbtn) {
                    switch (buy.downloadState) {
                    case 0:
                        // Captured so the async callback can check isAdded and reach the fragment
                        // after the response arrives.
                        final BookPurchaseHistoryListFragment fragment = BookPurchaseHistoryListFragment.this;

                        DebugLog.trace();
                        SimpleProgressDialogFragment f = SimpleProgressDialogFragment.newInstance();
                        f.setCancelable(false);
                        // A failure to show the dialog is only logged, and the request is still
                        // sent.
                        try {
                            f.show(fragment.getChildFragmentManager(), "progress_dialog_fragment");
                        } catch (Exception e) {
                            if (AppConfig.DEBUG) {
                                e.printStackTrace();
                            }
                        }

                        fragment.bookApi.getBookDetail(buy.bookId, 0).enqueue(new DefaultErrorApiCallback() {
                            @Override
                            public void success(ApiResponse object) {
                                BookDetailResult response = (BookDetailResult) object;
                                super.success(response);
                                // The dialog is dismissed before the isAdded check so it is
                                // cleared on every success path.
                                fragment.dismissProgressDialog();
                                if (!fragment.isAdded()) {
                                    return;
                                }
                                Book bookInfo = response.getResult().getBook();
                                // A result without a book or with an empty id is reported with the
                                // default error, and nothing is opened.
                                if (bookInfo == null || TextUtils.isEmpty(bookInfo.id)) {
                                    Utils.showDefaultError(fragment.getActivity());
                                    return;
                                }

                                if (BookShelfManager.getInstance().hasBookUniqueId(fragment.getActivity(),
                                        bookInfo.book_unique_id)) {
                                    // mark as seen when already on the bookshelf
                                    BookShelfManager.getInstance().markBookSeen(fragment.getActivity(),
                                            bookInfo.id);
                                }

                                fragment.showBookInfo(bookInfo);
                                // The add-to-bookshelf broadcast is sent after showBookInfo on
                                // every successful lookup.
                                LocalBroadcastManager.getInstance(
                                        fragment.getActivity())
                                        .sendBroadcast(
                                                new Intent()
                                                        .setAction(
                                                            "jp.quatenex.linemanga.ACTION_ADD_TO_BOOKSHELF"));
                            }

                            @Override
                            public void failure(ApiResponse object) {
                                super.failure(object);
                                fragment.dismissProgressDialog();
                            }
                        });
                        break;

                    case 2:
                        BookShelfData bookData = BookShelfManager.getInstance()
                                .getShelfDataByBookUniqueId(getActivity(), buy.bookUniqueId);
                        // If the shelf no longer has this book, the adapter's download states are
                        // refreshed instead of opening anything.
                        if (bookData != null) {
                            ((LineMangaMainActivity) getActivity()).openBookShelfData(
                                    bookData);
                        } else {
                            loadAdapter.updateDownloadStates(null);
                        }
                        break;
                    }
                } else {
                    // Periodic rows open a product only when they are of BOOK type and have a
                    // productId; other rows are ignored. Other history types open the book detail
                    // screen.
                    if (isPeriodic()) {
                        if (buy.type == ItemType.BOOK.getId() && !TextUtils.isEmpty(buy.productId)) {
                            openProductById(buy.productId);
                        }
                    } else {
                        showFragment(
                                BookDetailFragment.newInstance(buy.bookId));
                    }
                }
            }
        });
        listView.setOnTouchListener(new ListTouchListener());
        footerView = inflater.inflate(R.layout.paging_footer, null);
        footerProgressBar = (ViewGroup) footerView
                .findViewById(jp.quatenex.linemanga.android.R.id.footer_progress_bar_base);
        footerProgressBar.setVisibility(View.GONE);
        // Both footers are added as non-selectable and before setAdapter below.
        listView.addFooterView(footerView, null, false);
        listView.addFooterView(inflater.inflate(R.layout.footer_extra_space, listView, false), null, false);
        progressView = top.findViewById(jp.quatenex.linemanga.android.R.id.progress);
        progressView.setVisibility(View.GONE);

        // A reused adapter only refreshes its download states, since downloads may have changed
        // while the view was gone.
        if (loadAdapter == null) {
            loadAdapter = new BookPurchaseHistoryListLoadAdapter(getActivity(), getHistoryType(), getSearchWord());
        } else {
            loadAdapter.updateDownloadStates(null);
        }

        // Re-attached on every view creation because onDestroyView clears it.
        loadAdapter.loadingListener = this;
        listView.setAdapter(loadAdapter);

        DebugLog.debug("mAdapter item count = %d CurrentPage:%d", loadAdapter.getCount(),
                loadAdapter.page);
        // Nothing loaded yet: start the first page, and show the full-screen progress only if
        // loadMore actually set loading. A load still running from an earlier view shows the
        // footer spinner. Otherwise existing rows decide between list and empty view, for example
        // 20 items at page 1 shows the list.
        if (loadAdapter.getCount() == 0 && loadAdapter.page <= 0) {
            loadAdapter.loadMore();
            if (loadAdapter.loading) {
                progressView.setVisibility(View.VISIBLE);

            }
        } else if (loadAdapter.loading) {
            footerProgressBar.setVisibility(View.VISIBLE);
        } else {
            updateEmptyView();
        }
        return top;
    }

    class OnEmptyButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Periodic history leads to the FREE tab; other types lead to the STORE tab.
            if (isPeriodic()) {
                selectTab(LineMangaBaseTabActivity.TabType.FREE);

            } else {
                selectTab(LineMangaBaseTabActivity.TabType.STORE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        // Reapplied on every resume, not only at view creation.
        Utils.setBackgroundTileRepeat(baseView);
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
        if (loadAdapter != null) {
            loadAdapter.loadingListener = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        statusObserver.unregister();
        if (loadAdapter != null) {
            // cancel the running request
            BookPurchaseHistoryListLoadAdapter adapter = loadAdapter;
            // loading is cleared before cancel. onLoadComplete is only reached if a listener is
            // still set, which onDestroyView normally clears first.
            if (adapter.call != null && !adapter.call.isCanceled()) {
                adapter.loading = false;
                try {
                    adapter.call.cancel();
                    if (adapter.loadingListener != null) {
                        adapter.loadingListener.onLoadComplete();
                    }
                } catch (Exception e) {
                    if (AppConfig.DEBUG) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    /**
     * page 0 or below means the first page, so the full-screen progress is used. A later page,
     * such as page 2, gets the footer spinner.
     */
    @Override
    public final void onLoadStart() {
        DebugLog.trace();
        if (loadAdapter.page <= 0) {
            progressView.setVisibility(View.VISIBLE);
        } else {
            footerProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The empty view is re-evaluated after every successful page, then both spinners are hidden.
     */
    @Override
    public final void onLoadSuccess() {
        DebugLog.trace();
        updateEmptyView();
        progressView.setVisibility(View.GONE);
        footerProgressBar.setVisibility(View.GONE);
    }

    @Override
    public final void onLoadComplete() {
        DebugLog.trace();
        progressView.setVisibility(View.GONE);
        footerProgressBar.setVisibility(View.GONE);
    }

    /**
     * The spinners are hidden even without a response. A status error is shown only when a
     * response object exists.
     */
    @Override
    public final void onLoadError(ApiResponse object) {
        DebugLog.trace();
        progressView.setVisibility(View.GONE);
        footerProgressBar.setVisibility(View.GONE);
        if (object != null) {
            ApiCallback.showErrorByStatus(object.getStatus());
        }
    }

    /**
     * greenrobot EventBus delivers events to public methods named onEvent, matched by parameter
     * type, while the view is registered.
     */
    public void onEvent(NoBookFileFoundEvent event) {
        if (loadAdapter != null) {
            loadAdapter.updateDownloadStates(null);
        }
    }

    /**
     * The empty state needs both the adapter's count and its position field to be zero. The
     * grandparent BookPurchaseHistoryFragment gets onSearchStarted when the list is empty and
     * onSearchEnded otherwise, except for the SEARCH type.
     */
    private void updateEmptyView() {
        BookPurchaseHistoryFragment fragment = getParentPurchaseHistoryFragment();

        if (loadAdapter.getCount() == 0 && loadAdapter.position == 0) {
            listView.setVisibility(View.GONE);
            emptyViewBase.setVisibility(View.VISIBLE);

            if (fragment != null && getHistoryType() != Consts.BookPurchaseHistoryType.SEARCH) {
                fragment.onSearchStarted();
            }
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyViewBase.setVisibility(View.GONE);

            if (fragment != null && getHistoryType() != Consts.BookPurchaseHistoryType.SEARCH) {
                fragment.onSearchEnded();
            }
        }
    }

    /**
     * Returns the grandparent only when it is a BookPurchaseHistoryFragment, otherwise null, so
     * callers must check.
     */
    private BookPurchaseHistoryFragment getParentPurchaseHistoryFragment() {
        if (getParentFragment() != null &&
                getParentFragment().getParentFragment() instanceof BookPurchaseHistoryFragment) {
            return (BookPurchaseHistoryFragment) getParentFragment().getParentFragment();
        }
        return null;
    }
}
