/*
 * Shows the user's purchased books in a Realm-backed grid, in one of three modes: a list of
 * series, a flat list of all books when the old-shelf preference is set, or one series' books
 * shown by a nested instance of this fragment. onCreate picks the mode and onCreateView builds the
 * header, grid headers and empty view. onStart then loads data through reloadBookShelf,
 * prepareAdapter and onDataLoaded, and onDataLoaded also decides which notice dialog to show. Two
 * static flags are shared by every instance, so a parent shelf and its nested shelf, or a shelf
 * and a viewer that is opening, don't both raise dialogs. A nested shelf that ends up empty or out
 * of date leaves by popping the back stack in reloadShelf.
 */
package jp.quatenex.linemanga.android.fragment;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.Sort;

import jp.quatenex.linemanga.android.LineMangaMainActivity;
import jp.quatenex.linemanga.android.R;
import jp.quatenex.linemanga.android.adapter.PurchasedItemListAdapter2;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.dialog.AlertDialogFragment;
import jp.quatenex.linemanga.android.dialog.CommonDialog;
import jp.quatenex.linemanga.android.dialog.DialogDismissListener;
import jp.quatenex.linemanga.android.dialog.DialogManager;
import jp.quatenex.linemanga.android.dialog.DialogManagerItem;
import jp.quatenex.linemanga.android.eventbus.NoBookFileFoundEvent;
import jp.quatenex.linemanga.android.realm.BookShelfManager;
import jp.quatenex.linemanga.android.realm.object.BookShelfData;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.ui.EditableGridView;
import jp.quatenex.linemanga.android.utils.DebugLog;
import jp.quatenex.linemanga.android.utils.LineAnalyticsUtil;
import jp.quatenex.linemanga.android.utils.PrefUtils;
import jp.quatenex.linemanga.android.utils.ViewerUtil;
import jp.quatenex.linemanga.android.viewer.BaseViewerActivity;
import jp.quatenex.linemanga.android.viewer.data.ViewerDrmType;

public class PurchasedBookShelfFragment2 extends BaseBookShelfFragment implements LineMangaMainActivity.OnShouldScrollToTop, AlertDialogFragment.AlertDialogInterface {

    @SuppressWarnings("FieldCanBeLocal")
    private View emptyView;

    /**
     * Live query results handed to the adapter. prepareAdapter rebuilds them on each reload, and
     * they reach adapter.updateData once the grid already has its adapter.
     */
    private RealmResults<BookShelfData> bookShelfResults;

    private EditableGridView gridView;
    private View listModeLayout;
    private PurchasedItemListAdapter2 adapter;
    private View editDownloadStatus;
    private View purchaseList;
    private TextView headerTitle;
    private TextView headerRightText;
    private ImageView extraList;

    /**
     * True while the user edits the shelf. It drives the header text and colour, drag-to-sort, the
     * adapter's edit state, locking of the parent's tabs and hiding of the list-mode row, and it
     * changes only through toggleEditMode.
     */
    private boolean editMode;

    private CommonDialog expirationDialog;

    /**
     * Reset to false in onStart and set to true in reloadBookShelf. In the non-Books modes the
     * empty view can therefore appear only after a query has run, not on the first refreshViews
     * call in onCreateView.
     */
    private boolean loading;

    /**
     * True when the series-style shelf is active, that is when the old-shelf preference is off.
     * onActivityCreated compares it again to notice a change.
     */
    private boolean seriesModeEnabled;

    /**
     * The last auto-download preference seen. It stays null until the first onResume, which lets
     * onResume tell a real change apart from the first read.
     */
    Boolean downloadMode;

    /**
     * Ensures the viewer requested by the openViewerBookShelfId argument opens only once. It is
     * package-visible so the state helper in this package can save and restore it.
     */
    boolean hasOpenedViewerAtFirst;

    /**
     * Set in onCreate when an openViewerBookShelfId argument exists, and cleared once the
     * main-thread task in openBookViewer has run.
     */
    boolean openViewerPending;

    /**
     * Static, so shared by every instance. It is set when a nested shelf is opened and cleared
     * when a Books-mode shelf finishes onDataLoaded; while it is set, a top shelf skips the delete
     * notice.
     */
    private static boolean childViewerOpened;

    /**
     * Static. It is true for one second after openBookViewer is called, and during that time
     * onDataLoaded neither shows the delete notice nor advances the DialogManager queue.
     */
    private static boolean viewerOpening;

    /**
     * seriesId and productId together form the bookShelfIndexId key, through
     * BookShelfData.makeKey, that selects a nested shelf's books. Both are null on a top shelf.
     */
    String seriesId;

    String productId;
    private String title;

    /**
     * Returns null when the fragment has no arguments, which leaves openViewerPending false in
     * onCreate.
     */
    private String getOpenViewerBookShelfId() {
        Bundle args = getArguments();
        if (args == null) {
            return null;
        }
        return args.getString("openViewerBookShelfId");
    }

    /**
     * Saved state takes priority over the arguments, so ids that showBook changed later survive
     * recreation. The mode follows from the ids. With the new shelf on, any id present gives Books
     * (for example seriesId "s1" with productId null), and no ids give Series. With the old-shelf
     * preference on, AllBooks is used whatever the ids are.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bookShelfMode = BookShelfMode.Series;
        Bundle arguments = getArguments();
        if (savedInstanceState != null) {
            seriesId = savedInstanceState.getString("seriesId");
            productId = savedInstanceState.getString("productId");
            title = savedInstanceState.getString("title");
        } else if (arguments != null) {
            seriesId = arguments.getString("seriesId");
            productId = arguments.getString("productId");
            title = arguments.getString("title");
        }

        seriesModeEnabled = !PrefUtils.getInstance(getActivity()).isOldBookShelfMode();
        if (seriesModeEnabled) {
            if (seriesId != null || productId != null) {
                bookShelfMode = BookShelfMode.Books;
            } else {
                bookShelfMode = BookShelfMode.Series;
            }
        } else {
            bookShelfMode = BookShelfMode.AllBooks;
        }
        openViewerPending = getOpenViewerBookShelfId() != null;
    }

    /**
     * Registers with EventBus here and unregisters in onDestroyView, so events arrive only while
     * the view exists. It builds the header, two grid headers (a spacer, then the row with the
     * download-edit, extra-list and purchase-history buttons), two footer spacers and the empty
     * view. It then applies the current state through refreshViews before any data has loaded.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        EventBus.getDefault().register(this);

        ViewGroup view = (ViewGroup) inflater.inflate(jp.linebd.lbdmanga.R.layout.purchased_bookshelf_fragment, container, false);
        bindViews(view);

        headerTitle = (TextView) view.findViewById(R.id.header_center_text_title);
        headerRightText = (TextView) view.findViewById(R.id.header_right_text);
        headerRightText.setVisibility(View.VISIBLE);
        headerRightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleEditMode();
                LineAnalyticsUtil.trackScreen(
                        (bookShelfMode == BookShelfMode.Series) ?
                                "bookshelf_edit_product" : "bookshelf_edit_book");
            }
        });

        // In the nested Books shelf both header side areas get the same extra-wide width.
        // updateHeaderTitle sets the title shown between them.
        if (BookShelfMode.Books.equals(bookShelfMode)) {
            Resources res = getResources();
            int sideMargin = res.getDimensionPixelSize(jp.linebd.lbdmanga.R.dimen.header_title_side_margin_extra_wide);
            ((ViewGroup) view.findViewById(R.id.header_right_area)).getLayoutParams().width = sideMargin;
            ((ViewGroup) view.findViewById(R.id.header_left_area)).getLayoutParams().width = sideMargin;
        }
        updateHeaderTitle();

        gridView = (EditableGridView) view.findViewById(R.id.grid);

        // Spacer on grid mode.
        View gridViewSpacerHeader = inflater.inflate(jp.linebd.lbdmanga.R.layout.purchased_bookshelf_spacer, gridView, false);
        View listModeLayoutContainer = inflater.inflate(jp.linebd.lbdmanga.R.layout.purchased_bookshelf_gridview_list_mode, gridView, false);
        listModeLayout = listModeLayoutContainer.findViewById(R.id.list_mode_layout);
        editDownloadStatus = listModeLayoutContainer.findViewById(R.id.edit_download_status);
        // Opens the download editor scoped to this series' key in Books mode, or with a null key
        // otherwise. Two click events are tracked: one with the screen and icon name, and one that
        // adds the "dl" target.
        editDownloadStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(PurchasedBookDownloadEditFragment.newInstance(
                        BookShelfMode.Books.equals(bookShelfMode)
                                ? BookShelfData.makeKey(seriesId, productId) : null));
                String pageName = (PurchasedBookShelfFragment2.this.bookShelfMode == BookShelfMode.Series) ?
                        "bookshelf_store_product_icon" :
                        "bookshelf_store_book_icon";
                LineAnalyticsUtil.trackClick(new LineAnalyticsUtil.ParamBuilder().setScreen(getAnalyticsPageName()).setClickTarget(pageName).params);
                LineAnalyticsUtil.ParamBuilder paramBuilder = new LineAnalyticsUtil.ParamBuilder();
                paramBuilder.setScreen(getAnalyticsPageName()).setMenu(pageName).setClickTarget("dl");
                LineAnalyticsUtil.trackClick(paramBuilder.params);
            }
        });
        // With auto-download on, the download-status editor is hidden. onResume and
        // onDialogButtonClick keep this visibility in step when the preference changes.
        if (PrefUtils.getInstance(getActivity()).getBooleanPref("PREF_KEY_IS_AUTO_DOWNLOAD_BOOK")) {
            editDownloadStatus.setVisibility(View.GONE);
        } else {
            editDownloadStatus.setVisibility(View.VISIBLE);
        }

        extraList = (ImageView) listModeLayoutContainer.findViewById(R.id.extra_list);
        // The same button opens the store page for this product in Books mode and the wish list in
        // the other modes.
        if (BookShelfMode.Books.equals(bookShelfMode)) {
            extraList.setImageResource(jp.linebd.lbdmanga.R.drawable.bookshelf_icon_series);
            extraList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Product series = new Product();
                    series.id = productId;
                    openProduct(series, true);
                    String pageName = (PurchasedBookShelfFragment2.this.bookShelfMode == BookShelfMode.Series) ?
                            "bookshelf_store_product_icon" :
                            "bookshelf_store_book_icon";
                    LineAnalyticsUtil.trackClick(new LineAnalyticsUtil.ParamBuilder().setScreen(getAnalyticsPageName()).setClickTarget(pageName).params);
                    LineAnalyticsUtil.ParamBuilder paramBuilder = new LineAnalyticsUtil.ParamBuilder();
                    paramBuilder.setScreen(getAnalyticsPageName()).setMenu(pageName).setClickTarget("series");
                    LineAnalyticsUtil.trackClick(paramBuilder.params);
                }
            });
        } else {
            extraList.setImageResource(jp.linebd.lbdmanga.R.drawable.bookshelf_icon_wish_list);
            extraList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFragment(new WishListFragment());
                    String pageName = (PurchasedBookShelfFragment2.this.bookShelfMode == BookShelfMode.Series) ?
                            "bookshelf_store_product_icon" :
                            "bookshelf_store_book_icon";
                    LineAnalyticsUtil.trackClick(new LineAnalyticsUtil.ParamBuilder().setScreen(getAnalyticsPageName()).setClickTarget(pageName).params);
                    LineAnalyticsUtil.ParamBuilder paramBuilder = new LineAnalyticsUtil.ParamBuilder();
                    paramBuilder.setScreen(getAnalyticsPageName()).setMenu(pageName).setClickTarget("favorite");
                    LineAnalyticsUtil.trackClick(paramBuilder.params);
                }
            });
        }

        purchaseList = listModeLayoutContainer.findViewById(R.id.purchase_list);
        purchaseList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // History is filtered to this series' key only in Books mode. downloadMode is
                // unboxed below, so this click relies on onResume having set it.
                showFragment(BookShelfMode.Books.equals(bookShelfMode)
                        ? BookShelfPurchaseHistoryFragment.newInstance(BookShelfData.makeKey(seriesId, productId))
                        : new BookShelfPurchaseHistoryFragment());
                String pageName = (PurchasedBookShelfFragment2.this.bookShelfMode == BookShelfMode.Series) ?
                        "bookshelf_store_product_icon" :
                        "bookshelf_store_book_icon";
                LineAnalyticsUtil.trackClick(new LineAnalyticsUtil.ParamBuilder().setScreen(getAnalyticsPageName()).setClickTarget(pageName).params);
                LineAnalyticsUtil.ParamBuilder paramBuilder = new LineAnalyticsUtil.ParamBuilder();
                paramBuilder.setScreen(getAnalyticsPageName()).setMenu(pageName).setClickTarget("add");
                paramBuilder.put("mode", downloadMode ? "download" : "streaming");
                LineAnalyticsUtil.trackClick(paramBuilder.params);
            }
        });
        // The spacer is added first, so the button row sits below it at the top of the grid.
        gridView.addHeaderView(gridViewSpacerHeader);
        gridView.addHeaderView(listModeLayoutContainer);

        // Spacer on footer.
        gridView.addFooterView(inflater.inflate(jp.linebd.lbdmanga.R.layout.footer_extra_space_for_list, gridView, false));
        gridView.addFooterView(inflater.inflate(jp.linebd.lbdmanga.R.layout.footer_extra_space, gridView, false));

        gridView.setOnItemClickListener(onItemClickListener);

        emptyView = view.findViewById(R.id.empty_view_base);
        ((TextView) emptyView.findViewById(R.id.empty_text)).setText(jp.linebd.lbdmanga.R.string.bookshelf_purchased_empty);
        ((ImageView) emptyView.findViewById(R.id.image)).setImageResource(jp.linebd.lbdmanga.R.drawable.illust_edward);
        Button button1 = (Button) emptyView.findViewById(R.id.empty_button_1);
        button1.setText(jp.linebd.lbdmanga.R.string.go_to_ranking);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LineMangaMainActivity) getActivity()).openRanking(null);
            }
        });
        Button button2 = (Button) emptyView.findViewById(R.id.empty_button_2);
        button2.setText(jp.linebd.lbdmanga.R.string.add_to_bookshelf_btn);
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(new BookShelfPurchaseHistoryFragment());
            }
        });

        refreshViews();

        // Registers this fragment as the main activity's scroll-to-top target; the activity then
        // calls scrollToTop.
        if (getActivity() instanceof LineMangaMainActivity) {
            ((LineMangaMainActivity) getActivity()).scrollToTopListener = this;
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * While editing, Back leaves edit mode and consumes the press; otherwise the base class
     * decides.
     */
    @Override
    public final boolean handleBackPressed() {
        if (editMode) {
            toggleEditMode();
            return true;
        }
        return super.handleBackPressed();
    }

    /**
     * Reads the auto-download preference on every resume. A nested Books shelf whose preference
     * changed since the last resume is popped by reloadShelf rather than updated. Other shelves
     * push the new value into the adapter and the download-status button. On the first resume
     * downloadMode is null, so the value is only recorded.
     */
    @Override
    public void onResume() {
        super.onResume();
        boolean newDownloadMode = PrefUtils.getInstance(getActivity()).getBooleanPref("PREF_KEY_IS_AUTO_DOWNLOAD_BOOK");
        if (downloadMode != null && newDownloadMode != downloadMode && BookShelfMode.Books.equals(bookShelfMode)) {
            reloadShelf();
            return;
        }
        downloadMode = newDownloadMode;
        if (adapter != null) {
            adapter.setDownloadOnly(downloadMode);
        }
        if (editDownloadStatus != null) {
            editDownloadStatus.setVisibility(downloadMode ? View.GONE : View.VISIBLE);
        }
        LineAnalyticsUtil.trackScreen(getAnalyticsPageName());
    }

    /**
     * AllBooks and Books share the book page name; only Series uses the product name.
     */
    public final String getAnalyticsPageName() {
        return bookShelfMode == BookShelfMode.Series ?
                "bookshelf_store_product" :
                "bookshelf_store_book";
    }

    /**
     * EventBus calls this for each NoBookFileFoundEvent. The list is refreshed only while the
     * fragment is attached.
     */
    public void onEvent(NoBookFileFoundEvent event) {
        if (isAdded()) {
            refreshList();
        }
    }

    /**
     * Only the nested Books shelf shows a title, and it switches to the edit label while editing.
     * The other modes clear the title and hide it.
     */
    private void updateHeaderTitle() {
        if (BookShelfMode.Books.equals(bookShelfMode)) {
            headerTitle.setText(editMode ? getString(jp.linebd.lbdmanga.R.string.edit) : title);
            headerTitle.setVisibility(View.VISIBLE);
        } else {
            headerTitle.setText("");
            headerTitle.setVisibility(View.GONE);
        }
    }

    private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A click is dropped while checkInterval() returns true, or when the position holds no
            // BookShelfData.
            if (checkIntervalBoolean.checkInterval()) {
                return;
            }
            final BookShelfData item = (BookShelfData) parent.getItemAtPosition(position);
            if (item == null) {
                return;
            }
            // Items with the INFOCITY DRM type are removed from the shelf and the list is
            // refreshed, instead of the item being opened.
            if (item.getDrmType() == ViewerDrmType.INFOCITY.code) {
                BookShelfManager.getInstance().removeBookById(getActivity(), item.getId(), false, false);
                refreshList();
            } else {
                // copyFromRealm gives an unmanaged copy, and that copy is what confirmDelete and
                // the open paths receive.
                BookShelfData data = realm.copyFromRealm(item);
                // A click on the delete button asks for deletion whatever the mode. Any other
                // click opens something only outside edit mode and while
                // BaseViewerActivity.isLeaving() is false.
                if (view.getId() == R.id.delete_button) {
                    confirmDelete(data);
                } else if (!editMode && !BaseViewerActivity.isLeaving()) {
                    // In Series mode the click opens a nested shelf titled with the series name,
                    // or with the product name when the series name is null. In the other modes it
                    // opens the viewer for the book.
                    if (BookShelfMode.Series.equals(bookShelfMode)) {
                        String parentId = data.getSeriesName();
                        if (parentId == null) {
                            parentId = data.getProductName();
                        }
                        openNestedShelf(data.getSeriesId(), data.getProductId(), parentId, null);
                    } else {
                        openBookViewer(data.getId());
                    }
                }
            }
        }
    };

    /**
     * Each start reloads the shelf from Realm. loading is reset first so that reloadBookShelf sets
     * it again.
     */
    @Override
    public void onStart() {
        super.onStart();
        loading = false;
        refreshIfAttached();
    }

    /**
     * Rechecks the old-shelf preference in case it changed after onCreate. A nested Books shelf is
     * popped through reloadShelf. A top shelf switches between Series and AllBooks and passes the
     * new mode to the adapter, so the adapter must already exist when the preference differs here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        DebugLog.logCurrentMethod();
        super.onActivityCreated(savedInstanceState);

        boolean newSeriesMode = !PrefUtils.getInstance(getActivity()).isOldBookShelfMode();
        if (seriesModeEnabled != newSeriesMode) {
            seriesModeEnabled = newSeriesMode;
            if (BookShelfMode.Books.equals(bookShelfMode)) {
                reloadShelf();
                return;
            }
            if (seriesModeEnabled) {
                bookShelfMode = BookShelfMode.Series;
            } else {
                bookShelfMode = BookShelfMode.AllBooks;
            }
            adapter.bookShelfMode = bookShelfMode;
        }
    }

    /**
     * Saves the three keys that onCreate reads back in preference to the arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("seriesId", seriesId);
        outState.putString("productId", productId);
        outState.putString("title", title);
    }

    /**
     * Skips the reload while the fragment has no activity, since the loading steps need it for
     * preferences and BookShelfManager.
     */
    private void refreshIfAttached() {
        if (getActivity() != null) {
            reloadBookShelf();
        }
    }

    /**
     * With an adapter, this only redraws and reruns onDataLoaded with zero unchecked expirations,
     * so no expiration notice is raised. Without an adapter it falls back to a full reload.
     */
    @Override
    protected final void refreshList() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            onDataLoaded(0, false);
        } else {
            refreshIfAttached();
        }
    }

    @Override
    protected final FragmentMode getFragmentMode() {
        return FragmentMode.BookShelf;
    }

    /**
     * Builds the query for the current mode. Series and AllBooks use the series list or book list
     * unfiltered. Books uses the books whose bookShelfIndexId equals this fragment's key, sorted
     * by seriesRow and then volume, both descending. The adapter is created only once; later calls
     * only replace bookShelfResults, which updateListVisibility hands to adapter.updateData.
     */
    private void prepareAdapter() {
        if (BookShelfMode.Series.equals(bookShelfMode)) {
            bookShelfResults = bookShelfIndexData.getSeriesList().where().findAll();
        } else if (BookShelfMode.AllBooks.equals(bookShelfMode)) {
            bookShelfResults = bookShelfIndexData.getBookList().where().findAll();
        } else if (BookShelfMode.Books.equals(bookShelfMode)) {
            String bookShelfIndexId = BookShelfData.makeKey(seriesId, productId);
            bookShelfResults = bookShelfIndexData.getBookList()
                    .where()
                    .equalTo("bookShelfIndexId", bookShelfIndexId)
                    .findAllSorted("seriesRow", Sort.DESCENDING, "volume", Sort.DESCENDING);
        }
        if (adapter == null) {
            adapter = new PurchasedItemListAdapter2(getActivity(), bookShelfResults, bookShelfMode, bookShelfIndexData);
            // Saves a drag by swapping the two items inside a Realm transaction, in Series and
            // AllBooks modes only. With move working as remove-then-insert, swapping positions 2
            // and 5 of [a,b,c,d,e,f] first moves c to index 5, giving [a,b,d,e,f,c]. It then moves
            // index 4 (f) to index 2, giving [a,b,f,d,e,c].
            adapter.onItemMoveListener = new PurchasedItemListAdapter2.OnItemMoveListener() {
                @Override
                public final void onItemMove(int fromPosition, int toPosition) {
                    int from = Math.min(fromPosition, toPosition);
                    int to = Math.max(fromPosition, toPosition);
                    if (BookShelfMode.Series.equals(bookShelfMode)) {
                        RealmList<BookShelfData> products = bookShelfIndexData.getSeriesList();
                        realm.beginTransaction();
                        products.move(from, to);
                        products.move(to - 1, from);
                        realm.commitTransaction();
                    } else if (BookShelfMode.AllBooks.equals(bookShelfMode)) {
                        RealmList<BookShelfData> books = bookShelfIndexData.getBookList();
                        realm.beginTransaction();
                        books.move(from, to);
                        books.move(to - 1, from);
                        realm.commitTransaction();
                    }
                }
            };
        }
    }

    /**
     * A top shelf reloads its data. A nested Books shelf instead leaves by popping the back stack,
     * and only while it is attached.
     */
    private void reloadShelf() {
        if (!BookShelfMode.Books.equals(bookShelfMode)) {
            reloadBookShelf();
        } else if (isAdded()) {
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Updates expired books, then reads the count of unchecked expired books. onDataLoaded uses
     * that count to decide whether to show the expiration notice.
     */
    private void reloadBookShelf() {
        BookShelfManager.getInstance().updateExpiredBooks(getActivity());
        int uncheckedCount = BookShelfManager.getInstance().getUncheckedExpiredCount(getActivity());

        loading = true;
        prepareAdapter();
        onDataLoaded(uncheckedCount, true);
    }

    /**
     * An empty nested shelf with no unchecked expirations pops itself through reloadShelf. With
     * unchecked expirations it stays so the notice can be seen, and closing that notice then
     * reloads it.
     */
    private void onDataLoaded(int uncheckedCount, boolean showOverlayTutorialIfNeeded) {
        if (adapter == null) {
            reloadShelf();
            return;
        } else if (BookShelfMode.Books.equals(bookShelfMode) && uncheckedCount == 0 && adapter.getCount() == 0) {
            reloadShelf();
            return;
        }

        // An empty shelf cannot be edited, so edit mode is left.
        if (adapter.getCount() == 0 && editMode) {
            toggleEditMode();
        }

        // BookViewer open at first.
        if (!TextUtils.isEmpty(getOpenViewerBookShelfId()) && !hasOpenedViewerAtFirst) {
            hasOpenedViewerAtFirst = true;
            openBookViewer(getOpenViewerBookShelfId());
        }

        // The expiration notice is shown at once only when no delete notice is due, the
        // DialogManager queue is empty and the main activity has no dialog of its own. Otherwise
        // it is queued and shown when its turn is prepared. When dismissed, it is removed from the
        // queue before the next entry is prepared.
        if (uncheckedCount > 0) {
            if (!PrefUtils.getInstance(getActivity()).isShowInfoDeleteNotification() && DialogManager.getPendingCount() <= 0
                    && !(getActivity() instanceof LineMangaMainActivity && ((LineMangaMainActivity) getActivity()).dialog != null)) {
                showExpirationNotice();
            } else {
                DialogManager.enqueue(new AlertDialogFragment(),
                        "dialogBookExpirationNotice",
                        new DialogManagerItem.OnDialogPreparedListener() {
                            @Override
                            public void onPrepared() {
                                showExpirationNotice();
                            }
                        },
                        new DialogDismissListener() {
                            @Override
                            public final void onDismiss(DialogFragment dialog) {
                                DialogManager.removeFirst();
                                DialogManager.prepareNext();
                            }
                        });
            }
        }

        // No dialog starts while a viewer is opening. Otherwise the one-time delete notice is
        // shown on a top shelf whose nested shelf was not just opened, and in every other case the
        // DialogManager queue is advanced instead.
        if (!viewerOpening) {
            if (PrefUtils.getInstance(getActivity()).isShowInfoDeleteNotification() && !childViewerOpened && !BookShelfMode.Books.equals(bookShelfMode)) {
                showDeleteNoticeDialog();
            } else {
                DialogManager.prepareNext();
            }
        }

        refreshViews();
        showContent();
        updateHeaderTitle();
        // Clearing the shared flag after a nested shelf has loaded lets the top shelf show the
        // delete notice again on its next load.
        if (BookShelfMode.Books.equals(bookShelfMode)) {
            childViewerOpened = false;
        }
    }

    /**
     * The notice appears only while its preference flag is set, and the flag is cleared right
     * after showing. In streaming mode it is a plain notice with a confirm button. In download
     * mode it offers yes and cancel, and onDialogButtonClick receives the click because this
     * fragment is the dialog's target.
     */
    private void showDeleteNoticeDialog() {
        if (!PrefUtils.getInstance(getActivity()).isShowInfoDeleteNotification()) return;

        try {
            final AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
            boolean downloadMode = PrefUtils.getInstance(getActivity()).getBooleanPref("PREF_KEY_IS_AUTO_DOWNLOAD_BOOK");
            int infoMessageRes;
            int buttonMessageRes;
            if (!downloadMode) {
                infoMessageRes = jp.linebd.lbdmanga.R.string.info_delete_notice_stream_mode;
                buttonMessageRes = jp.linebd.lbdmanga.R.string.confirm;
            } else {
                infoMessageRes = jp.linebd.lbdmanga.R.string.info_delete_notice;
                buttonMessageRes = jp.linebd.lbdmanga.R.string.lm_yes;
            }
            builder.setMessage(infoMessageRes);
            builder.setPositiveButton(buttonMessageRes);
            if (downloadMode) {
                builder.setCancelButton();
            }
            builder.setTargetFragment(PurchasedBookShelfFragment2.this);
            final AlertDialogFragment dialogFragment = builder.build();
            // The main activity's isLoginDialogShowing is set while the dialog is up and cleared
            // on dismissal, which also advances the DialogManager queue. Any exception while
            // building or showing is swallowed and printed only when debug is enabled.
            dialogFragment.dismissListener = new DialogDismissListener() {
                @Override
                public final void onDismiss(DialogFragment dialog) {
                    if (getActivity() instanceof LineMangaMainActivity) {
                        ((LineMangaMainActivity) getActivity()).isLoginDialogShowing = false;
                    }
                    DialogManager.prepareNext();
                }
            };
            dialogFragment.show(getChildFragmentManager(), "dialogInfoDeleteNotice");
            if (getActivity() instanceof LineMangaMainActivity) {
                ((LineMangaMainActivity) getActivity()).isLoginDialogShowing = true;
            }
            PrefUtils.getInstance(getActivity()).clearShowInfoDeleteNotification();
        } catch (Exception e) {
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs list visibility first, then the edit button, then the footer step, which may show the
     * delete notice.
     */
    private void refreshViews() {
        updateListVisibility();
        updateEditButton();
        updateFooterState();
    }

    /**
     * When there are rows, the grid and the edit button show. When there are none, both are
     * hidden, and the empty view shows only on a top shelf after loading has run, never on a
     * nested Books shelf. The adapter is attached on the first call that has one, and later calls
     * refresh it through updateData.
     */
    private void updateListVisibility() {
        if (adapter != null && adapter.getCount() != 0) {
            emptyView.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
            // show edit button
            headerRightText.setVisibility(View.VISIBLE);
        } else {
            gridView.setVisibility(View.GONE);
            emptyView.setVisibility(BookShelfMode.Books.equals(bookShelfMode)
                    ? View.GONE : (loading ? View.VISIBLE : View.GONE));
            // hide edit button
            headerRightText.setVisibility(View.GONE);
        }

        if (adapter != null) {
            if (gridView.getAdapter() == null) {
                gridView.setAdapter(adapter);
            } else {
                adapter.updateData(getActivity(), bookShelfResults, bookShelfMode, bookShelfIndexData);
            }
        }
        if (editMode) {
            hideListModeLayout();
        } else {
            showListModeLayout();
        }
    }

    /**
     * Drag-to-sort is on only while editing a Series or AllBooks shelf, the same modes onItemMove
     * saves. The button reads done in red while editing and edit in grey otherwise.
     */
    private void updateEditButton() {
        boolean dragToSortEnabled = (BookShelfMode.Series.equals(bookShelfMode) ||
                BookShelfMode.AllBooks.equals(bookShelfMode)) && editMode;
        headerRightText.setText(editMode ? getString(jp.linebd.lbdmanga.R.string.done) : getString(jp.linebd.lbdmanga.R.string.edit));
        if (editMode) {
            headerRightText.setTextColor(getResources().getColor(jp.linebd.lbdmanga.R.color.header_button_text_red));
        } else {
            headerRightText.setTextColor(Color.parseColor("#b0b0b0"));
        }
        if (gridView != null) {
            gridView.setDragToSortEnabled(dragToSortEnabled);
        }
        if (adapter != null) {
            adapter.setEditMode(editMode);
        }
    }

    private void showListModeLayout() {
        listModeLayout.setVisibility(View.VISIBLE);
    }

    private void hideListModeLayout() {
        listModeLayout.setVisibility(View.GONE);
    }

    /**
     * Entering edit mode is another point where the delete notice may appear;
     * showDeleteNoticeDialog returns at once when its flag is not set.
     */
    private void updateFooterState() {
        if (editMode) {
            showDeleteNoticeDialog();
        }
    }

    /**
     * DialogListener implementations
     */
    @Override
    public final void onDialogButtonClick(AlertDialogFragment dialogFragment, int which) {
        // Dialogs that target this fragment are told apart by tag. After the expiration notice, an
        // empty shelf reloads, and a nested one pops. For the delete notice only a positive click
        // in download mode acts. It turns the auto-download preference off and switches the
        // adapter and the download-status button to streaming.
        String tag = dialogFragment.getTag();
        if ("dialogBookExpirationNotice".equals(tag)) {
            if (adapter.getCount() == 0) {
                reloadShelf();
            }
        }
        if ("dialogInfoDeleteNotice".equals(tag)) {
            if (which != DialogInterface.BUTTON_POSITIVE) {
                return;
            }
            boolean downloadMode = PrefUtils.getInstance(getActivity()).getBooleanPref("PREF_KEY_IS_AUTO_DOWNLOAD_BOOK");
            if (!downloadMode) {
                return;
            }
            PrefUtils.getInstance(getActivity()).setBooleanPref("PREF_KEY_IS_AUTO_DOWNLOAD_BOOK", false);
            if (adapter != null) {
                adapter.setDownloadOnly(false);
            }
            if (editDownloadStatus != null) {
                editDownloadStatus.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public final void onDialogCancelled(AlertDialogFragment dialogFragment) {
        // A cancelled expiration notice is handled like a click on it: an empty shelf reloads.
        if ("dialogBookExpirationNotice".equals(dialogFragment.getTag())) {
            if (adapter.getCount() == 0) {
                reloadShelf();
            }
        }
    }

    /**
     * Flips edit mode and redraws the header and views. On a top shelf it also locks the parent's
     * tabs while editing, casting the parent to BookShelfFragment. Analytics are sent only when
     * edit mode is entered.
     */
    final void toggleEditMode() {
        editMode = !editMode;
        updateHeaderTitle();
        refreshViews();
        if (BookShelfMode.Series.equals(bookShelfMode)
                || BookShelfMode.AllBooks.equals(bookShelfMode)) {
            BookShelfFragment bookShelfFragment = (BookShelfFragment) getParentFragment();
            if (bookShelfFragment != null) {
                bookShelfFragment.setTabsLocked(editMode);
            }
        }
        if (!editMode) {
            return;
        }
        String pageName = bookShelfMode == BookShelfMode.Series ?
                "bookshelf_store_product_edit" :
                "bookshelf_store_book_edit";
        LineAnalyticsUtil.trackClick(new LineAnalyticsUtil.ParamBuilder().setScreen(getAnalyticsPageName()).setClickTarget(pageName).params);
        LineAnalyticsUtil.ParamBuilder paramBuilder = new LineAnalyticsUtil.ParamBuilder();
        paramBuilder.setScreen(getAnalyticsPageName()).setMenu(pageName).setClickTarget("edit");
        LineAnalyticsUtil.trackClick(paramBuilder.params);
    }

    /**
     * Dismisses any expiration dialog still showing, so at most one is up, then shows a new one
     * through the activity's fragment manager under the queued entry's tag. The main activity's
     * isSplashShowing is set while the dialog shows and cleared when it is dismissed or when
     * showing throws. Dismissal also removes the head of the DialogManager queue, prepares the
     * next entry and reloads an empty shelf.
     */
    private void showExpirationNotice() {
        try {
            FragmentManager manager = getActivity().getSupportFragmentManager();
            if (expirationDialog != null && expirationDialog.isDialogShowing()) {
                expirationDialog.dismiss();
            }
            expirationDialog = new CommonDialog.DialogBuilder(getActivity())
                    .setMessageText(getString(jp.linebd.lbdmanga.R.string.bookshelf_expiration_notice))
                    .hideOkButton()
                    .setCancelText(getString(android.R.string.ok))
                    .setDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            DialogManager.removeFirst();
                            DialogManager.prepareNext();
                            if (getActivity() instanceof LineMangaMainActivity) {
                                ((LineMangaMainActivity) getActivity()).isSplashShowing = false;
                            }
                            if (adapter.getCount() == 0) {
                                reloadShelf();
                            }
                        }
                    })
                    .showWithTag(manager, "dialogBookExpirationNotice");
            if (getActivity() instanceof LineMangaMainActivity) {
                ((LineMangaMainActivity) getActivity()).isSplashShowing = true;
            }
        } catch (Exception e) {
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
            if (getActivity() instanceof LineMangaMainActivity) {
                ((LineMangaMainActivity) getActivity()).isSplashShowing = false;
            }
        }
    }

    /**
     * Opens a nested Books shelf only when the series list holds an entry with the key for these
     * ids; otherwise nothing happens. The new fragment gets the ids, title and optional viewer id
     * as arguments. childViewerOpened is set so this shelf holds back the delete notice.
     */
    private void openNestedShelf(String seriesId, String productId, String title,
                                 String openViewerBookShelfId) {
        String bookShelfIndexId = BookShelfData.makeKey(seriesId, productId);
        BookShelfData bookShelfIndexData = this.bookShelfIndexData.getSeriesList().where()
                .equalTo("bookShelfIndexId", bookShelfIndexId).findFirst();
        if (bookShelfIndexData == null) {
            return;
        }
        Fragment fragment = new PurchasedBookShelfFragment2();
        Bundle bundle = new Bundle();
        bundle.putString("seriesId", seriesId);
        bundle.putString("productId", productId);
        bundle.putString("title", title);
        bundle.putString("openViewerBookShelfId", openViewerBookShelfId);
        fragment.setArguments(bundle);
        childViewerOpened = true;
        fragment.setTargetFragment(getParentFragment(), 0);
        showFragment(fragment);
    }

    /**
     * Routes a request to show a book according to the mode. A Series shelf opens the nested shelf
     * for the book's series and passes the viewer id on. A nested shelf points itself at the
     * book's series, reloads and opens the viewer. An AllBooks shelf only opens the viewer. A null
     * openViewerBookShelfId opens no viewer on any path.
     */
    public final void showBook(Book book, String openViewerBookShelfId) {
        if (BookShelfMode.Series.equals(bookShelfMode)) {
            String title = book.series_name != null ? book.series_name : book.productName;
            openNestedShelf(book.series_id, book.productId, title, openViewerBookShelfId);
        } else if (BookShelfMode.Books.equals(bookShelfMode)) {
            seriesId = book.series_id;
            productId = book.productId;
            title = book.series_name != null ? book.series_name : book.productName;
            refreshIfAttached();
            if (openViewerBookShelfId != null) {
                openBookViewer(openViewerBookShelfId);
            }
        } else {
            if (openViewerBookShelfId != null) {
                openBookViewer(openViewerBookShelfId);
            }
        }
    }

    /**
     * Marks viewerOpening for one second, then looks the book up by id in a separate main-thread
     * task. A book whose flag is not set goes to toggleDownload when auto-download is on or its
     * legacy flag is set; it is marked seen first unless it is legacy. Any other book goes to
     * ViewerUtil.checkPurchaseStatus while attached, which refreshes the list if the book is
     * deleted. openViewerPending is cleared on every path of the task.
     */
    private void openBookViewer(final String bookShelfId) {
        final Handler handler = new Handler(Looper.getMainLooper());
        viewerOpening = true;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                viewerOpening = false;
            }
        }, 1000L);
        handler.post(new Runnable() {
            @Override
            public void run() {
                BookShelfData bookShelfItem = BookShelfManager.getInstance()
                        .getShelfDataById(getActivity(), bookShelfId);
                if (bookShelfItem == null) {
                    openViewerPending = false;
                    return;
                }
                if (!bookShelfItem.getFlag()
                        && (PrefUtils.getInstance(getActivity()).getBooleanPref("PREF_KEY_IS_AUTO_DOWNLOAD_BOOK") || bookShelfItem.getLegacyFlag())) {
                    if (!bookShelfItem.getLegacyFlag()) {
                        BookShelfManager.getInstance().markBookSeen(getActivity(), bookShelfItem.getId());
                    }
                    // Passes false while the open requested by the openViewerBookShelfId argument
                    // is still pending, and true otherwise.
                    toggleDownload(bookShelfItem, !openViewerPending);
                } else if (isAdded()) {
                    ViewerUtil.checkPurchaseStatus(getActivity(), bookShelfId, getChildFragmentManager(), new ViewerUtil.DeleteBookListener() {
                        @Override
                        public final void onBookDeleted() {
                            if (isAdded()) {
                                refreshList();
                            }
                        }

                        @Override
                        public final void onBookOpened() {
                            // no op.
                        }
                    });

                    // productId here is this fragment's nested-shelf product, which is null on a
                    // top shelf.
                    LineAnalyticsUtil.ParamBuilder paramBuilder = new LineAnalyticsUtil.ParamBuilder();
                    paramBuilder.setMenu("bookshelf_store_book").put("item_type", "book")
                            .setProductId(productId).setBookId(bookShelfId);
                    LineAnalyticsUtil.trackScreenWithParams("viewer", paramBuilder.params);
                }
                openViewerPending = false;
            }
        });
    }

    @Override
    public final void scrollToTop() {
        if (gridView != null) {
            gridView.smoothScrollToPosition(0);
        }
    }
}
