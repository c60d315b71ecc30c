/*
 * Shows purchase-history rows from Realm `BookShelfData` results, each with a thumbnail, a title
 * and a download, read or status button, in either series or single-book form depending on `mode`.
 * When alphabetical ordering is in effect, `buildSortedList` builds an index map, and
 * `getBookData` uses it to turn every display position into a Realm result index. Both `getItem`
 * and `getView` go through that mapping. For the first row, `getView` may also show an "add all"
 * header whose counts come from `indexData` and `BookShelfManager`. Every clickable part of a row
 * calls the parent list's `performItemClick`, with the position shifted past any ListView headers.
 */
package jp.quatenex.linemanga.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import io.realm.RealmBaseAdapter;
import io.realm.RealmResults;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.fragment.BaseBookShelfFragment;
import jp.quatenex.linemanga.android.realm.BookShelfManager;
import jp.quatenex.linemanga.android.realm.object.BookShelfData;
import jp.quatenex.linemanga.android.realm.object.BookShelfIndexData;
import jp.quatenex.linemanga.android.utils.Consts;
import jp.quatenex.linemanga.android.utils.ImageDownloader;
import jp.quatenex.linemanga.android.utils.PicassoLoadingViewHoldCallback;
import jp.quatenex.linemanga.android.utils.PrefUtils;

public class BookShelfPurchaseHistoryAdapter extends RealmBaseAdapter<BookShelfData> {
    private LayoutInflater inflater = null;
    private Collator collator;
    private BaseBookShelfFragment.BookShelfMode mode;
    /**
     * Set from PrefUtils as the negation of `isOldBookShelfMode()`; when true, count and button
     * logic uses plain shelf membership instead of the flag and legacy fields.
     */
    private boolean notLoggedIn;
    /**
     * Source of the per-series and total book counts used by the header and the series rows.
     */
    private BookShelfIndexData indexData;
    private Context context;
    private Consts.BookPurchaseHistoryType historyType;
    /**
     * Fixed in the constructor: true only outside Books mode when the history type is
     * NEW_ALPHABETICAL.
     */
    private boolean alphabeticalSort;
    /**
     * Display order for alphabetical mode: element i holds a detached copy with only reading and
     * volume set, and `second` is the index of that book in the current Realm results.
     */
    private List<Pair<BookShelfData, Integer>> sortedPairs;

    /**
     * Routes through `getBookData`, so callers such as `AdapterView.getItemAtPosition` see the
     * same sorted order that `getView` draws.
     */
    @Override
    public final BookShelfData getItem(int i) {
        return getBookData(i);
    }

    public static class ViewHolder {
        public ViewHolder() {
        }

        public TextView titleView;
        public TextView infoView;
        public Button downloadButton;
        public ImageView itemImage;
        public View mainLayout;
        public View addAllLayout;
        public View firstExtraMargin;

        public PicassoLoadingViewHoldCallback imageCallback;
    }

    public BookShelfPurchaseHistoryAdapter(Context context,
                                           RealmResults<BookShelfData> data,
                                           BookShelfIndexData indexData,
                                           BaseBookShelfFragment.BookShelfMode mode, Consts.BookPurchaseHistoryType historyType) {
        super(context, data);
        // Japanese collator so that product readings sort in the locale's collation order rather
        // than by raw char codes.
        collator = Collator.getInstance(Locale.JAPANESE);
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mode = mode;
        notLoggedIn = !PrefUtils.getInstance(this.context).isOldBookShelfMode();
        this.historyType = historyType;
        this.indexData = indexData;
        alphabeticalSort = !(BaseBookShelfFragment.BookShelfMode.Books.equals(this.mode)) &&
                (Consts.BookPurchaseHistoryType.NEW_ALPHABETICAL.equals(this.historyType));
        if (alphabeticalSort) {
            // The map must exist before the first `getItem`/`getView` call, because `getBookData`
            // reads `sortedPairs` without a null check when sorting is on.
            buildSortedList(data);
        }
    }

    @Override
    public final void updateRealmResults(RealmResults<BookShelfData> data) {
        // sortedPairs is rebuilt on every update while sorting alphabetically, so its order and
        // index mapping always match the new results.
        final boolean needRebuild = alphabeticalSort;
        if (needRebuild) {
            // The map is rebuilt before the superclass takes the new results, so positions never
            // point into the old index order.
            buildSortedList(data);
        }
        super.updateRealmResults(data);
    }

    /**
     * Copies reading and volume into fresh `BookShelfData` objects paired with their original
     * index, then sorts the pairs; rows are later fetched from the Realm results by that index.
     */
    private void buildSortedList(RealmResults<BookShelfData> data) {
        sortedPairs = new ArrayList<>();
        for (int i = 0; i <= data.size() - 1; i++) {
            BookShelfData book = new BookShelfData();
            String reading = data.get(i).getProductReading();
            // Empty or null readings become a single space, so the collator always compares a
            // non-empty string.
            if (TextUtils.isEmpty(reading)) {
                reading = " ";
            }
            book.setProductReading(reading);
            book.setVolume(data.get(i).getVolume());
            sortedPairs.add(new Pair<>(book, i));
        }
        Collections.sort(sortedPairs, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                Pair<BookShelfData, Integer> left = (Pair<BookShelfData, Integer>) lhs;
                Pair<BookShelfData, Integer> right = (Pair<BookShelfData, Integer>) rhs;
                int i = collator.compare(left.first.getProductReading(), right.first.getProductReading());
                // Equal readings fall back to volume in descending order: for volumes 3 and 5,
                // right minus left is 2, so volume 5 is placed first.
                if (i == 0) {
                    return right.first.getVolume() - left.first.getVolume();
                }
                return i;
            }
        });
    }

    /**
     * Translates a display position to a row: in alphabetical mode, position i reads
     * `sortedPairs.get(i).second` as the Realm index; otherwise the position is used directly.
     */
    private BookShelfData getBookData(int i) {
        BookShelfData orderedBook = null;
        if (alphabeticalSort) {
            orderedBook = super.getItem(sortedPairs.get(i).second);
        } else {
            orderedBook = super.getItem(i);
        }
        return orderedBook;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View view = convertView;
        ViewHolder holder = null;

        if (view == null) {
            view = inflater.inflate(R.layout.bookshelf_purchase_history_list_item, null);
            holder = new ViewHolder();
            holder.titleView = ((TextView) view.findViewById(jp.quatenex.linemanga.android.R.id.title));
            holder.infoView = ((TextView) view.findViewById(jp.quatenex.linemanga.android.R.id.info));
            holder.downloadButton = ((Button) view.findViewById(jp.quatenex.linemanga.android.R.id.download_btn));
            holder.itemImage = ((ImageView) view.findViewById(jp.quatenex.linemanga.android.R.id.item_image));
            holder.mainLayout = view.findViewById(jp.quatenex.linemanga.android.R.id.main_layout);
            holder.addAllLayout = view.findViewById(jp.quatenex.linemanga.android.R.id.add_all_layout);
            holder.firstExtraMargin = view.findViewById(jp.quatenex.linemanga.android.R.id.first_extra_margin);

            holder.imageCallback = new PicassoLoadingViewHoldCallback(holder.itemImage);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // The listener below captures `position` and `parent`, so a new one is built on every bind
        // and stays correct for recycled views.
        final BookShelfData obj = getBookData(position);
        final View.OnClickListener onClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                int newPosition = position;

                AdapterView<?> adapter = (AdapterView<?>) parent;
                Adapter innerAdapter = adapter.getAdapter();
                if (adapter instanceof ListView && innerAdapter instanceof WrapperListAdapter) {
                    // 그런데, ListView는 Header가 달려 있을 경우 Header를 0번이라 하고 첫번째 데이터 position를 1부터 시작하고있습니다.
                    ListView listView = (ListView) adapter;
                    // 따라서, Header를 가지고 있을 경우 itemclick 발생 시 position +1을 해야 합니다(Header가 하나일 경우)
                    newPosition += listView.getHeaderViewsCount();
                }

                // The clicked view is passed on, so the status text, the download button and the
                // main layout all raise the same item click with the header-adjusted position and
                // id.
                adapter.performItemClick(v, newPosition, getItemId(newPosition));
            }
        };

        boolean needAddAllLayout = false;

        //checks if we need to show add all layout
        if (position == 0) {
            // The header belongs only to the first row, never in NEW_SEARCH history, and only when
            // not logged in or in Books mode.
            if (!Consts.BookPurchaseHistoryType.NEW_SEARCH.equals(historyType)) {
                if (notLoggedIn || (BaseBookShelfFragment.BookShelfMode.Books.equals(mode))) {
                    needAddAllLayout = true;
                }
            }
            // Visibility is set in both branches because recycled views may come from a different
            // position.
            holder.firstExtraMargin.setVisibility(View.VISIBLE);
        } else {
            holder.firstExtraMargin.setVisibility(View.GONE);
        }

        //displays addAllLayout
        if (needAddAllLayout) {
            View headerView = holder.addAllLayout;
            int totalCount = 0;
            List<BookShelfData> shelfData = null;
            if (BaseBookShelfFragment.BookShelfMode.Books.equals(mode)) {
                // Books mode counts only index entries whose bookShelfIndexId equals this row's
                // product key; other modes count the whole index list and all shelf data.
                totalCount = indexData.getBookList().where().equalTo("bookShelfIndexId", obj.getProductKey()).findAll().size();
                shelfData = BookShelfManager.getInstance().getShelfDataByIndex(context, obj.getProductKey());
            } else {
                totalCount = indexData.getBookList().size();
                shelfData = BookShelfManager.getInstance().getAllShelfData(context);
            }

            int shelfCount = 0;
            boolean shouldAddAllBooks = false;
            if (notLoggedIn) {
                shouldAddAllBooks = false;
                shelfCount = shelfData.size();
            } else {
                shouldAddAllBooks = (totalCount != shelfData.size());
                shelfCount = 0;
                for (BookShelfData shelf : shelfData) {
                    if (shelf.getFlag()) {
                        shelfCount++;
                        continue;
                    }
                    if (!shelf.getLegacyFlag() && shelf.getLegacyCount() == 0) {
                        shouldAddAllBooks = true;
                    }
                }
            }

            // Example: total 10, shelf 10 items, 7 flagged, the other 3 legacy-flagged;
            // shouldAddAllBooks stays false, so there is no button, the status reads "downloading
            // rest" (7 ≠ 10) and the count shows 3 remaining.
            boolean needAddAllButton = (totalCount != shelfCount &&
                    (notLoggedIn || shouldAddAllBooks)) ? true : false;

            TextView statusTextView = (TextView) headerView.findViewById(jp.quatenex.linemanga.android.R.id.header_status_text);
            int addAllStringId = notLoggedIn ? R.string.add_all_book_to_bookshelf : R.string.download_rest_book;
            int downloadFinishedStringId = notLoggedIn ? R.string.all_book_added : R.string.all_book_downloaded;
            if (needAddAllButton) {
                statusTextView.setText(addAllStringId);
                statusTextView.setOnClickListener(onClickListener);
            } else {
                int resourceId = shelfCount != totalCount ? R.string.downloading_rest_book :
                        downloadFinishedStringId;
                statusTextView.setText(resourceId);
                statusTextView.setOnClickListener(null);
            }
            // Only the status text is clickable; clearing the header's own listener keeps taps
            // elsewhere on it from reaching a listener left by an earlier bind.
            headerView.setOnClickListener(null);

            TextView countTextView = (TextView) headerView.findViewById(jp.quatenex.linemanga.android.R.id.header_count_text);
            if (shelfCount == totalCount) {
                countTextView.setText(context.getString(R.string.number_of_allbooks, totalCount));
            } else {
                countTextView.setText(context.getString(R.string.rest_book_count, totalCount - shelfCount));
            }
            headerView.setVisibility(View.VISIBLE);
        } else {
            holder.addAllLayout.setVisibility(View.GONE);
        }

        int defaultDownloadResourceId = notLoggedIn?R.string.go_to_add_book:R.string.download;

        if (BaseBookShelfFragment.BookShelfMode.Series.equals(mode)) {
            holder.titleView.setEllipsize(TextUtils.TruncateAt.END);
            if (obj.getSeriesId() == null || obj.getSeriesName() == null) {
                holder.titleView.setText(obj.getProductName());
            } else {
                holder.titleView.setText(obj.getSeriesName());
            }
            // Series row counts: `shelfData` holds the index entries for this series and
            // `shelfListData` holds what BookShelfManager has shelved for it.
            RealmResults<BookShelfData> shelfData = indexData.getBookList().where().equalTo("bookShelfIndexId", obj.getProductKey()).findAll();
            List<BookShelfData> shelfListData = BookShelfManager.getInstance().getShelfDataByIndex(context, obj.getProductKey());
            int shelfCount = 0;
            boolean allDone = false;
            boolean shouldAddAllBooks = false;
            if (notLoggedIn) {
                shelfCount = shelfListData.size();
                allDone = false;
                // Not logged in: `allDone` becomes true only when every index entry is shelved and
                // at least one shelved book is unflagged but legacy-flagged; this switches the
                // button to "downloading".
                if (shelfCount == shelfData.size()) {
                    for (BookShelfData book : shelfListData) {
                        if (!book.getFlag() && book.getLegacyFlag()) {
                            allDone = true;
                            break;
                        }
                    }
                }
                shouldAddAllBooks = false;
            } else {
                shouldAddAllBooks = (shelfListData.size() != shelfData.size());
                shelfCount = 0;
                for (BookShelfData book : shelfListData) {
                    if (book.getFlag()) {
                        shelfCount++;
                        continue;
                    }
                    if (!book.getLegacyFlag() && book.getLegacyCount() == 0) {
                        shouldAddAllBooks = true;
                    }
                }
            }

            holder.infoView.setText(context.getString(R.string.added_book_count, shelfCount, shelfData.size()));
            // A full series shows "added" (clickable) unless `allDone`. A partial series shows
            // "downloading" with no listener when logged in with nothing left to add; otherwise it
            // shows the default add/download label.
            if (shelfCount == shelfData.size()) {

                if (!allDone) {
                    holder.downloadButton.setText(R.string.added);
                    holder.downloadButton.setOnClickListener(onClickListener);
                } else {
                    holder.downloadButton.setText(R.string.downloading);
                    holder.downloadButton.setOnClickListener(null);
                }

            } else {
                if (!notLoggedIn && (!shouldAddAllBooks)) {
                    holder.downloadButton.setText(R.string.downloading);
                    holder.downloadButton.setOnClickListener(null);
                } else {
                    holder.downloadButton.setText(defaultDownloadResourceId);
                    holder.downloadButton.setOnClickListener(onClickListener);
                }
            }
            holder.downloadButton.setBackgroundResource(R.drawable.item_border);
        } else {
            // Single-book row: ellipsize in the middle and append the book name to the product
            // name when it is present.
            holder.titleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);

            if (TextUtils.isEmpty(obj.getName())) {
                holder.titleView.setText(obj.getProductName());
            } else {
                holder.titleView.setText(obj.getProductName() + " " + obj.getName());
            }

            holder.infoView.setVisibility(View.GONE);
            // Background and text color are reset on every bind because a recycled view may still
            // carry the yellow "read" styling set below.
            holder.downloadButton.setBackgroundResource(R.drawable.item_border);
            holder.downloadButton.setTextColor(context.getResources().getColor(R.color.black_pure));

            BookShelfData book = BookShelfManager.getInstance().getShelfDataByBookUniqueId(context, obj.getBookUniqueId());
            // The button is active only when the book is on the shelf and, if logged in, it is
            // flagged or has legacy data. Within that case, an unflagged book shows "downloading"
            // when legacy-flagged or logged in, and every other case shows "read".
            if (book != null && (notLoggedIn || obj.getFlag() || obj.getLegacyCount() != 0 || obj.getLegacyFlag())) {
                if (!obj.getFlag() && (obj.getLegacyFlag() || !notLoggedIn)) {
                    holder.downloadButton.setText(R.string.downloading);
                    holder.downloadButton.setOnClickListener(null);
                } else {
                    holder.downloadButton.setText(R.string.read);
                    holder.downloadButton.setOnClickListener(onClickListener);
                    holder.downloadButton.setTextColor(context.getResources().getColor(R.color.yellow_btn_txt));
                    holder.downloadButton.setBackgroundColor(context.getResources().getColor(R.color.manga_yellow));
                }

            } else {
                // Covers books not on the shelf, and logged-in shelf entries with no flag and no
                // legacy data.
                holder.downloadButton.setText(defaultDownloadResourceId);
                holder.downloadButton.setOnClickListener(onClickListener);
            }

        }

        boolean imageExists = !TextUtils.isEmpty(obj.getExtraText()) && (new File(obj.getExtraText())).exists();
        String thumbnailUrl = imageExists?"file://" + obj.getExtraText():obj.getThumbnail();
        if (thumbnailUrl != null) {
            ImageView imageView = holder.itemImage;
            PicassoLoadingViewHoldCallback callback = holder.imageCallback;
            // An empty URL hides the image, while a null URL leaves the image view as the recycled
            // view had it.
            if (TextUtils.isEmpty(thumbnailUrl)) {
                imageView.setVisibility(View.GONE);
            } else {
                imageView.setVisibility(View.VISIBLE);
                callback.showLoading();
                callback.setImageView(imageView);
                callback.setBackgroundColor("#FFFFFF");
                callback.useDefaultThumbnail = true;
                LineManga.getPicasso()
                        .load(thumbnailUrl)
                        .fit()
                        .into(imageView, callback);
            }
        }

        if (!imageExists) {
            // When no local file exists, the item's id and remote thumbnail are handed to
            // ImageDownloader on every bind of that row.
            ImageDownloader.getInstance(context).downloadImage(obj.getId(), obj.getThumbnail());
        }

        holder.mainLayout.setOnClickListener(onClickListener);
        return view;
    }

}
