/*
 * Backs a list of purchase records, either periodic payments or book purchases, and loads them
 * from the server one page at a time. Each row shows a title, price and dates, plus an action
 * button for book purchases. loadMore enqueues the next page request and appends the returned
 * records. It then calls updateDownloadStates, which re-reads all bookshelf entries on a
 * background thread, stamps each record's downloadState and refreshes the list before
 * loadingListener hears of success. getView pages on its own as the user nears the end, but only
 * after a first successful page sets hasNext, so the caller must make the first loadMore call. The
 * shared lock guards the bookshelf list and the record appends between those threads.
 */
package jp.quatenex.linemanga.android.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.linebd.lbdmanga.R;
import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.api.BookApi;
import jp.quatenex.linemanga.android.api.PeriodicApi;
import jp.quatenex.linemanga.android.api.PurchaseHistoryResponse;
import jp.quatenex.linemanga.android.data.BuyHistory;
import jp.quatenex.linemanga.android.network.ApiCallback;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.realm.BookShelfManager;
import jp.quatenex.linemanga.android.realm.object.BookShelfData;
import jp.quatenex.linemanga.android.utils.Consts;
import jp.quatenex.linemanga.android.utils.DateFormatUtils;
import jp.quatenex.linemanga.android.utils.ParameterUtil;
import jp.quatenex.linemanga.android.utils.PrefUtils;
import jp.quatenex.linemanga.android.utils.Utils;

import retrofit2.Call;

public class BookPurchaseHistoryListLoadAdapter extends ArrayAdapter<BuyHistory> {
    /**
     * Guards bookShelfList, which the background task replaces, and the appending of records to
     * the adapter.
     */
    public final Object lock = new Object();
    /**
     * True from the start of loadMore until its callback returns, so getView and loadMore don't
     * issue a second request at the same time.
     */
    public boolean loading;
    public LoadingAdapterEventListener loadingListener;
    /**
     * Last page number the server reported; it starts at 0, so the first request asks for page 1.
     */
    public int page;
    /**
     * The most recent page request, replaced on each loadMore.
     */
    public Call<PurchaseHistoryResponse> call;
    /**
     * Whether the server reported another page; it stays false until a page arrives, which keeps
     * getView from paging before the first loadMore.
     */
    boolean hasNext;
    public int position = -1;
    private Context context;
    private BookApi bookApi;
    private PeriodicApi periodicApi;
    private LayoutInflater inflater = null;
    /**
     * Selects which API loadMore calls and how getView lays out a row; PERIODIC uses the periodic
     * pay history, and every other type uses the book purchase history together with historyKey.
     */
    private Consts.BookPurchaseHistoryType historyType;
    private String historyKey;
    /**
     * Snapshot of all bookshelf entries, matched against each record's bookUniqueId to choose the
     * button; updateDownloadStates refreshes it.
     */
    private List<BookShelfData> bookShelfList;
    
    public BookPurchaseHistoryListLoadAdapter(Context context,
                                              Consts.BookPurchaseHistoryType historyType,
                                              String historyKey) {
        // Starts with an empty list; rows are added only by loadMore's callback.
        super(context, R.layout.book_purchase_history_list_item, new ArrayList<BuyHistory>());
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.historyType = historyType;
        this.historyKey = historyKey;
        // Loaded here so rows can be drawn before the first state update replaces it.
        bookShelfList = BookShelfManager.getInstance().getAllShelfData(context);
    }
    
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Prefetches when fewer than five rows remain past this one: with 20 rows, position 16
        // gives 4 and triggers a load, while position 15 gives 5 and does not.
        boolean readMore = 5 > getCount() - position;
        if (readMore && !loading && hasNext) {
            loadMore();
        }
        
        ViewHolder holder;
        // Inflates the row and caches its views in a ViewHolder on first use; recycled rows reuse
        // the cached references, so the code below sets the values shown for this record.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.book_purchase_history_list_item, null);
            holder = new ViewHolder();
            holder.titleView = (TextView)convertView.findViewById(jp.quatenex.linemanga.android.R.id.title);
            holder.coinView = (TextView)convertView.findViewById(jp.quatenex.linemanga.android.R.id.coin);
            holder.downloadLimitView = (TextView)convertView.findViewById(jp.quatenex.linemanga.android.R.id.downbetween);
            holder.dateView = (TextView)convertView.findViewById(jp.quatenex.linemanga.android.R.id.date);
            holder.dateExtraView = (TextView) convertView.findViewById(jp.quatenex.linemanga.android.R.id.date_extra);
            holder.downloadButton = (Button)convertView.findViewById(jp.quatenex.linemanga.android.R.id.downbtn);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
    
        BuyHistory history = getItem(position);
        // Periodic rows show the price, the buy date and an optional readable-until date, and hide
        // the download limit and the button.
        if (historyType == Consts.BookPurchaseHistoryType.PERIODIC) {
            String title = history.productName;
            // Appends the episode number through the episode_no string when the record has one.
            if (history.episodeVolume != null) {
                title += " " + getContext().getString(R.string.episode_no, String.valueOf(history.episodeVolume));
            }
            holder.titleView.setText(title);
            holder.coinView.setText(Utils.formatNumber(history.getSellingPrice()));
        
            // buy date
            holder.dateView.setVisibility(View.VISIBLE);
            holder.dateView.setText(history.getBuyDate() != null ? DateFormatUtils.formatYmd(getContext(), history.getBuyDate()) : null);
            // A term of zero milliseconds is treated like a missing one and hides the extra date.
            if (history.getPayedFixedTerm() != null && history.getPayedFixedTerm().getTime() > 0) {
                String dateString = DateFormatUtils.formatYmd(getContext(), history.getPayedFixedTerm());
                dateString = getContext().getString(R.string.readable_until_date, dateString);
                holder.dateExtraView.setText(dateString);
                holder.dateExtraView.setVisibility(View.VISIBLE);
            } else {
                holder.dateExtraView.setVisibility(View.GONE);
            }
            holder.downloadLimitView.setVisibility(View.GONE);
            holder.downloadButton.setVisibility(View.GONE);
        } else {
            // Book purchase rows join the product and book names and show a download limit, the
            // buy date and an action button.
            holder.titleView.setText(history.productName + " " + history.bookName);
            holder.coinView.setText(Utils.formatNumber(history.getSellingPrice()));
            
            // download limit
            if (history.getDownloadLimit() == null) {
                // No limit means the book never expires; the text is set but the view stays
                // hidden.
                holder.downloadLimitView.setText(R.string.donwload_unlimited);
                holder.downloadLimitView.setVisibility(View.GONE);
            } else {
                String dateString = DateFormatUtils.formatYmd(getContext(), history.getDownloadLimit());
                dateString = getContext().getString(R.string.download_limited_until, dateString);
                holder.downloadLimitView.setText(dateString);
                holder.downloadLimitView.setVisibility(View.VISIBLE);
            }
            // buy date
            holder.dateExtraView.setVisibility(View.GONE);
            holder.dateView.setText(history.getBuyDate() != null ? DateFormatUtils.formatYmd(getContext(), history.getBuyDate()) : null);
    
            // Download button
            long now = new Date().getTime();
            // Looked up under the lock because updateDownloadStates may swap bookShelfList from a
            // background thread.
            BookShelfData shelfData;
            synchronized (lock) {
                shelfData = findBookShelfData(history.bookUniqueId);
            }
            // Legacy handling applies when the app-wide old bookshelf mode is on or this book's
            // shelf entry carries the legacy flag; a book not on the shelf follows the app-wide
            // mode alone.
            final boolean legacyMode = PrefUtils.getInstance(LineManga.getInstance()).isOldBookShelfMode()
                || (shelfData != null && shelfData.getLegacyFlag());
            // Outside legacy mode the button depends only on expiry and shelf presence: expired
            // rows get a disabled expired label, and others show read when shelved or add to
            // bookshelf otherwise, both forwarding the click.
            if (!legacyMode) {
                // A book counts as expired once the current time reaches the limit; a null limit
                // never expires.
                if (history.getDownloadLimit() != null && now >= history.getDownloadLimit().getTime()) {
                    holder.downloadButton.setText(R.string.expired);
                    holder.downloadButton.setEnabled(false);
                } else {
                    if (shelfData != null) {
                        holder.downloadButton.setText(R.string.read);
                    } else {
                        holder.downloadButton.setText(R.string.add_to_bookshelf);
                    }
                    holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                        // Forwards the button tap as an item click so the list's item click
                        // handler does the work. When the list wraps this adapter for header
                        // views, the header count is added so the index matches the list's
                        // numbering; for example, position 3 with two headers becomes 5.
                        @Override
                        public void onClick(View view) {
                            // Forward the click to the list's item click
                            AdapterView parentView = (AdapterView) parent;
                            Adapter adapter = parentView.getAdapter();
                            int index = position;
                            if (parentView instanceof ListView && adapter instanceof WrapperListAdapter) {
                                index += ((ListView)parentView).getHeaderViewsCount();
                            }
                            parentView.performItemClick(view, index, getItemId(index));
                        }
                    });
                    holder.downloadButton.setEnabled(true);
                }
            } else {
                // In legacy mode the button follows the downloadState set by updateDownloadStates:
                // 0 is not downloaded, 1 is downloading, and anything else is readable.
                if (history.getDownloadLimit() != null && now >= history.getDownloadLimit().getTime()) {
                    // expired
                    if (history.downloadState == 2) {
                        // An expired book already stamped as state 2 can still be read; expired
                        // books in other states get a disabled button.
                        holder.downloadButton.setText(R.string.read);
                        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // View Book
                                AdapterView parentView = (AdapterView) parent;
                                Adapter adapter = parentView.getAdapter();
                                int index = position;
                                if (parentView instanceof ListView && adapter instanceof WrapperListAdapter) {
                                    index += ((ListView)parentView).getHeaderViewsCount();
                                }
                                parentView.performItemClick(view, index, getItemId(index));
                            }
                        });
                        holder.downloadButton.setEnabled(true);
                    } else {
                        holder.downloadButton.setText(R.string.expired);
                        holder.downloadButton.setEnabled(false);
                    }
                } else {
                    // not expired
                    if (history.downloadState == 0) {
                        // State 0 offers a download.
                        holder.downloadButton.setText(R.string.download);
                        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Download Book
                                AdapterView parentView = (AdapterView) parent;
                                Adapter adapter = parentView.getAdapter();
                                int index = position;
                                if (parentView instanceof ListView && adapter instanceof WrapperListAdapter) {
                                    index += ((ListView)parentView).getHeaderViewsCount();
                                }
                                parentView.performItemClick(view, index, getItemId(index));
                            }
                        });
                        holder.downloadButton.setEnabled(true);
                    } else if (history.downloadState == 1) {
                        holder.downloadButton.setText(R.string.downloading);
                        holder.downloadButton.setEnabled(false);
                    } else {
                        // Any other state, such as 2, offers reading.
                        holder.downloadButton.setText(R.string.read);
                        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // View Book
                                AdapterView parentView = (AdapterView) parent;
                                Adapter adapter = parentView.getAdapter();
                                int index = position;
                                if (parentView instanceof ListView && adapter instanceof WrapperListAdapter) {
                                    index += ((ListView)parentView).getHeaderViewsCount();
                                }
                                parentView.performItemClick(view, index, getItemId(index));
                            }
                        });
                        holder.downloadButton.setEnabled(true);
                    }
                }
            }
        }
        return convertView;
    }
    
    /**
     * Linear scan that returns the first entry with an equal bookUniqueId, or null when the list
     * is null or empty or has no match; both callers hold the lock.
     */
    private BookShelfData findBookShelfData(String bookUniqueId) {
        if (CollectionUtils.isNotEmpty(bookShelfList)) {
            for (BookShelfData shelfData : bookShelfList) {
                if (shelfData.getBookUniqueId().equals(bookUniqueId)) {
                    return shelfData;
                }
            }
        }
        return null;
    }
    
    /**
     * Requests the page after the current one; returns false without a request if one is already
     * in flight, and true once a request is enqueued.
     */
    public final boolean loadMore() {
        if (loading) {
            return false;
        }
        // Set before the request so repeated getView calls during scrolling don't enqueue
        // duplicates.
        loading = true;
        if (loadingListener != null) {
            loadingListener.onLoadStart();
        }

        // Periodic history sends only the page number; other types pass type, key and page through
        // ParameterUtil.
        if (historyType == Consts.BookPurchaseHistoryType.PERIODIC) {
            if (periodicApi == null) {
                periodicApi = LineManga.createApi(PeriodicApi.class);
            }
            call = periodicApi.getPayHistory(page + 1);
        } else {
            if (bookApi == null) {
                bookApi = LineManga.createApi(BookApi.class);
            }
            call = bookApi.getPurchaseHistoryList(ParameterUtil.historyParams(
                    historyType, historyKey, page + 1));
        }
    
        call.enqueue(new ApiCallback() {
            @Override
            public void success(ApiResponse response) {
                // The call is typed to PurchaseHistoryResponse, so the cast matches the request
                // made above.
                PurchaseHistoryResponse response1 = (PurchaseHistoryResponse) response;
                super.success(response1);
                // loading is cleared before the download states are recomputed, so a scroll can
                // start the next page while that task runs.
                loading = false;
                hasNext = response1.getResult().isHasNext();
                // Takes the page number from the server rather than incrementing locally, and the
                // next request is built from it.
                page = response1.getResult().getPage();
                if (response1.getResult().hasHistory()) {
                    final List<BuyHistory> list = response1.getResult().getHistory();
                    synchronized (lock) {
                        for (BuyHistory history : list) {
                            // Null entries in the page are skipped.
                            if (history != null) {
                                add(history);
                            }
                        }
                    }
                }
                // Listeners hear of success only after every row's downloadState is recomputed,
                // and onLoadComplete follows onLoadSuccess when no page remains.
                updateDownloadStates(new UpdateStatusListener() {
                    @Override
                    public void onStatusUpdated() {
                        if (loadingListener != null) {
                            loadingListener.onLoadSuccess();
                        }
                        if (!hasNext && loadingListener != null) {
                            loadingListener.onLoadComplete();
                        }
                    }
                });
            }
    
            @Override
            public void failure(ApiResponse response) {
                super.failure(response);
                // Clearing loading lets a later scroll or loadMore call retry the same page, since
                // page is unchanged on failure.
                loading = false;
                if (loadingListener != null) {
                    loadingListener.onLoadError(response);
                }
            }
        });
        return true;
    }
    
    /**
     * Recomputes downloadState for every loaded record from fresh bookshelf data on a pool thread,
     * then refreshes the list and notifies listener on the UI thread; the listener is also called
     * on cancellation.
     */
    public final void updateDownloadStates(final UpdateStatusListener listener) {
        AsyncTask<Void, Void, Void> updater = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                synchronized (lock) {
                    // The lock is held for the whole pass, so getView's shelf lookup and
                    // loadMore's appends wait until the new list is in place and all rows are
                    // stamped.
                    bookShelfList.clear();
                    bookShelfList = BookShelfManager.getInstance().getAllShelfData(context);
                    // Update download states of all items here for
                    // rendering
                    boolean updateMode = !PrefUtils.getInstance(LineManga.getInstance())
                            .isOldBookShelfMode();
                    // updateMode is true when old bookshelf mode is off.
                    for (int i = 0; i < getCount(); i++) {
                        BuyHistory item = getItem(i);
                        if (item != null) {
                            BookShelfData shelfData = findBookShelfData(item.bookUniqueId);
                            int status;
                            if (shelfData != null) {
                                // A shelf entry with its flag set, or a non-legacy entry in the
                                // new mode, is readable (2).
                                if (shelfData.getFlag()) {
                                    status = 2;
                                } else if (!shelfData.getLegacyFlag() && updateMode) {
                                    // View a book
                                    status = 2;
                                } else {
                                    // Otherwise the state is 0 only for a non-legacy entry with a
                                    // legacy count of 0 in old mode; for example, old mode with
                                    // the legacy flag off and a count of 3 gives 1, and any legacy
                                    // entry gives 1.
                                    boolean addToBookShelf = shelfData.getLegacyCount() == 0 && !updateMode && !shelfData.getLegacyFlag();
                                    if (addToBookShelf) {
                                        // Not downloaded
                                        status = 0;
                                    } else {
                                        // Downloading
                                        status = 1;
                                    }
                                }
                            } else {
                                // Not on the book shelf
                                status = 0;
                            }
                            // Changes the record held by the adapter; the change appears after
                            // notifyDataSetChanged in onPostExecute.
                            item.downloadState = status;
                        }
                    }
                }
                return null;
            }
            
            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onStatusUpdated();
                }
            }
            
            @Override
            protected void onCancelled() {
                super.onCancelled();
                if (listener != null) {
                    listener.onStatusUpdated();
                }
            }
        };
        // THREAD_POOL_EXECUTOR runs this in parallel with other AsyncTasks instead of on the
        // default serial executor.
        updater.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
    
    /**
     * Caches a row's child views in its tag so recycled rows skip findViewById.
     */
    public static class ViewHolder {
        public TextView titleView;
        public TextView coinView;
        public TextView downloadLimitView;
        public TextView dateView;
        public TextView dateExtraView;
        public Button downloadButton;
    }
    
    /**
     * Receives loadMore's lifecycle: onLoadStart before each request, onLoadError on failure,
     * onLoadSuccess after states are updated, and onLoadComplete after that when no page remains.
     */
    public interface LoadingAdapterEventListener {
        void onLoadStart();
    
        void onLoadError(ApiResponse response);
    
        void onLoadSuccess();
    
        void onLoadComplete();
    }
    
    /**
     * Called once updateDownloadStates finishes or is cancelled.
     */
    public interface UpdateStatusListener {
        void onStatusUpdated();
    }
}
