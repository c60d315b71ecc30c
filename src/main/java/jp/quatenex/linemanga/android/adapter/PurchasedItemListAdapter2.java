/*
 * Renders a bookshelf grid from Realm results of BookShelfData, showing for each cell a thumbnail,
 * a download progress sector or status text, a finish mark and an expiry label. updateRealmResults
 * and updateData refresh the results and cache the book that DownloadService holds first, which
 * getView matches against series cells. getView first works out a cell's state, then applies it to
 * the cached views; in Series mode that state is aggregated over the series' books with Realm
 * queries. Thumbnail load callbacks record each image's height-to-width ratio, every row of three
 * cells takes the largest ratio, and a row that grows is redrawn through the handler. Edit mode
 * shows delete buttons that forward clicks as item clicks, and swaps are passed to
 * onItemMoveListener.
 */
package jp.quatenex.linemanga.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.RequestCreator;

import io.realm.RealmBaseAdapter;
import io.realm.RealmResults;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.linebd.lbdmanga.R;
import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.fragment.BaseBookShelfFragment;
import jp.quatenex.linemanga.android.realm.object.BookShelfData;
import jp.quatenex.linemanga.android.realm.object.BookShelfIndexData;
import jp.quatenex.linemanga.android.service.DownloadService;
import jp.quatenex.linemanga.android.service.DownloadServiceItem;
import jp.quatenex.linemanga.android.service.ServiceUtil;
import jp.quatenex.linemanga.android.ui.AspectRatioLayout;
import jp.quatenex.linemanga.android.ui.EditableGridView;
import jp.quatenex.linemanga.android.ui.SectorProgressBar;
import jp.quatenex.linemanga.android.utils.DateFormatUtils;
import jp.quatenex.linemanga.android.utils.ImageDownloader;
import jp.quatenex.linemanga.android.utils.PicassoLoadingViewHoldCallback;
import jp.quatenex.linemanga.android.utils.PrefUtils;

public class PurchasedItemListAdapter2 extends RealmBaseAdapter<BookShelfData> implements EditableGridView.EditableAdapter {
    /**
     * In Series mode each cell stands for a whole series whose state is aggregated from
     * bookShelfIndexData's book list; any other mode treats a cell as one book.
     */
    public BaseBookShelfFragment.BookShelfMode bookShelfMode;
    private boolean editMode;
    /**
     * Loaded from PrefUtils.isOldBookShelfMode in initialize. When true, any book that is not yet
     * downloaded shows progress whatever its legacy flag, and labels without progress are centred.
     */
    private boolean downloadOnly;
    /**
     * Reset to true by each initialize and set to false by the first exception from
     * ImageDownloader, so later cells stop calling it.
     */
    private boolean imageDownloadEnabled;
    private Context context;
    /**
     * Book id to thumbnail height divided by width, filled only by onSuccess. Created in the
     * constructor rather than in initialize, so the ratios survive updateData.
     */
    private HashMap<String, Float> aspectRatios;
    private BookShelfIndexData bookShelfIndexData;
    public OnItemMoveListener onItemMoveListener;

    /**
     * Set by updateRealmResults from DownloadService's first book, and both cleared when there is
     * none.
     */
    private String downloadingSeriesKey;
    private String downloadingBookId;
    /**
     * Handler() binds to the Looper of the thread that constructs the adapter; onSuccess posts its
     * redraw through it.
     */
    private final Handler handler = new Handler();
    /**
     * Ids whose thumbnail failed to load. While an id is listed, getView loads nothing into its
     * cell instead of the URL; ids are removed only in onSuccess.
     */
    private List<String> pendingThumbnails = new ArrayList<>();

    /**
     * Receives the from and to positions passed to swapItems.
     */
    public interface OnItemMoveListener {
        void onItemMove(int from, int to);
    }

    /**
     * Child views of one inflated cell, stored as the cell's tag so a recycled cell skips the
     * findViewById lookups.
     */
    static class BaseViewHolder {
        public ImageView thumbnail;
        public View deleteButton;
        public SectorProgressBar progress;
        public TextView statusText;
        public View finishMark;
        public AspectRatioLayout ratioLayout;
        public View expireBackground;
    }

    @Override
    public void updateRealmResults(RealmResults<BookShelfData> realmResults) {
        super.updateRealmResults(realmResults);
        boolean found = false;

        if (DownloadService.getInstance() != null) {
            Book book = DownloadService.getInstance().getFirstBook();
            if (book != null) {
                found = true;
                downloadingBookId   = book.id;
                // getView compares this key with a series cell's getProductKey.
                downloadingSeriesKey = BookShelfData.makeKey(book.series_id, book.productId);
            }
        }

        if (!found) {
            downloadingBookId = null;
            downloadingSeriesKey = null;
        }
    }

    /**
     * Order matters: the results are replaced first, then initialize refreshes context, mode and
     * index data and rereads downloadOnly, then one notifyDataSetChanged redraws. Cached ratios
     * and pending thumbnails are kept.
     */
    public void updateData(Context context, RealmResults<BookShelfData> realmResults, BaseBookShelfFragment.BookShelfMode bookShelfMode, BookShelfIndexData bookShelfIndexData) {
        updateRealmResults(realmResults);
        initialize(context, bookShelfMode, bookShelfIndexData);
        notifyDataSetChanged();
    }

    public PurchasedItemListAdapter2(Context context, RealmResults<BookShelfData> realmResults, BaseBookShelfFragment.BookShelfMode bookShelfMode, BookShelfIndexData bookShelfIndexData) {
        super(context, realmResults);
        initialize(context, bookShelfMode, bookShelfIndexData);

        aspectRatios = new HashMap<>();
    }

    private void initialize(Context context, BaseBookShelfFragment.BookShelfMode bookShelfMode, BookShelfIndexData bookShelfIndexData) {
        this.context = context;
        this.bookShelfMode = bookShelfMode;
        this.bookShelfIndexData = bookShelfIndexData;
        // Read from the preference on every initialize, so updateData overrides any value given
        // earlier to setDownloadOnly.
        downloadOnly = PrefUtils.getInstance(this.context).isOldBookShelfMode();
        imageDownloadEnabled = true;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        notifyDataSetChanged();
    }

    public void setDownloadOnly(boolean downloadOnly) {
        // Returning early on an unchanged value skips a redundant redraw.
        if (downloadOnly == this.downloadOnly) {
            return;
        }

        this.downloadOnly = downloadOnly;
        notifyDataSetChanged();
    }

    /**
     * Assumes three columns. rowBase is the first position of the row, e.g. position 7 gives 7 - 1
     * = 6 and scans 6, 7 and 8, stopping at getCount. Returns the largest recorded ratio in that
     * row, or 0 if none is recorded yet.
     */
    private float getRowAspectRatio(int position) {
        float aspectRatio = 0;
        int rowBase = position % 3 == 0 ? position : position - (position % 3);

        for (int i = rowBase; i < rowBase + 3 && i < getCount(); i++) {
            String id = getItem(i).getId();
            if (aspectRatios.get(id) != null && aspectRatios.get(id) > aspectRatio) {
                aspectRatio = aspectRatios.get(id);
            }
        }

        return aspectRatio;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final BaseViewHolder viewHolder;
        if (convertView == null) {
            // Inflated with a null parent, so the layout is not attached here.
            convertView = LayoutInflater.from(context).inflate(R.layout.purchased_bookshelf_gridview_item, null);
            viewHolder = new BaseViewHolder();
            convertView.setTag(viewHolder);

            viewHolder.thumbnail = (ImageView) convertView.findViewById(jp.quatenex.linemanga.android.R.id.thumbnail);
            viewHolder.deleteButton = convertView.findViewById(jp.quatenex.linemanga.android.R.id.delete_button);
            viewHolder.progress = (SectorProgressBar) convertView.findViewById(jp.quatenex.linemanga.android.R.id.progress);
            viewHolder.statusText = (TextView) convertView.findViewById(jp.quatenex.linemanga.android.R.id.status_text);
            viewHolder.finishMark = convertView.findViewById(jp.quatenex.linemanga.android.R.id.finish_mark);
            viewHolder.expireBackground = convertView.findViewById(jp.quatenex.linemanga.android.R.id.expire_background);
            viewHolder.ratioLayout = (AspectRatioLayout) convertView.findViewById(jp.quatenex.linemanga.android.R.id.ratio_layout);

        } else {
            viewHolder = (BaseViewHolder) convertView.getTag();
        }

        // Every cell in a row gets the same ratio so the row stays evenly tall. A result of 0
        // leaves whatever ratio a recycled layout already had.
        final float aspectRatio = getRowAspectRatio(position);
        if (aspectRatio > 0) {
            viewHolder.ratioLayout.setAspectRatio(aspectRatio);
        }

        final BookShelfData bookShelfData = getItem(position);
        final String bookId = bookShelfData.getId();

        // region Data
        boolean isAllDownloaded = false;
        Date expireDate = null;
        String statusText = null;
        boolean showDownloadProgress = false;
        // Never reassigned below, so the progress sector always uses this background.
        int backgroundRid = R.drawable.book_download_progress1;
        int currentProgress = -1;
        boolean isNotDownloaded = false;

        if (!BaseBookShelfFragment.BookShelfMode.Series.equals(bookShelfMode)) {
            // A single book shows progress only when its flag is false and either its legacy flag
            // or downloadOnly is set; isAllDownloaded simply mirrors the flag.
            showDownloadProgress = !bookShelfData.getFlag() && (bookShelfData.getLegacyFlag() || downloadOnly);
            isAllDownloaded = bookShelfData.getFlag();

            // The stored legacy count is used as a progress value compared with 0 and 100 and
            // passed to the sector.
            final int progressPgCode = bookShelfData.getLegacyCount();
            currentProgress = progressPgCode;

            if (showDownloadProgress) {
                int downloadingProgress = -1;
                // Without a running service the code stays -1 and the stored count decides the
                // status.
                if (ServiceUtil.isServiceRunning(this.context)) {
                    downloadingProgress = DownloadService.getInstance().getProgress(bookShelfData.getId());
                }

                // Any code other than the four handled leaves statusText null, and the sector
                // shows the stored legacy count.
                if (downloadingProgress == 1) {
                    // 待機中
                    statusText = context.getString(R.string.waiting);
                } else if (downloadingProgress == 0) {
                    // 一時停止中
                    statusText = context.getString(R.string.pausing);
                } else if (downloadingProgress == 100) {
                    // ステータス表示なし
                } else if (downloadingProgress == -1) {
                    // 分からない or 未ダウンロード
                    if (progressPgCode == 0) {
                        // The sector is hidden for a book that has never started downloading.
                        statusText  = context.getString(R.string.not_downloaded);
                        isNotDownloaded = true;
                    } else if (progressPgCode == 100) {
                        // A stored count of 100 shows a full sector with no status text.
                        currentProgress = 100;
                    } else {
                        // 分からない
                        statusText = context.getString(R.string.paused);
                    }
                }
            } else {
                // 引き出し期限の表示
                expireDate = DateFormatUtils.parse(bookShelfData.getFixedTerm());
            }

        } else {
            // The books of this series are the index data's books whose bookShelfIndexId equals
            // the cell's product key.
            final RealmResults<BookShelfData> seriesItems =
                    bookShelfIndexData.getBookList().where().equalTo("bookShelfIndexId", bookShelfData.getProductKey()).findAll();

            boolean hasUnLoadedBooks = true;
            final RealmResults<BookShelfData> unLoadedBooks;

            // Here every book of the series counts: it is fully downloaded once none has
            // downloaded set to false.
            if (downloadOnly) {
                unLoadedBooks = seriesItems.where()
                        .equalTo("downloaded", Boolean.FALSE).findAll();
                hasUnLoadedBooks = unLoadedBooks.size() > 0;

                isAllDownloaded = !hasUnLoadedBooks;
            } else {
                // Here only books in download mode count. isAllDownloaded also needs every book in
                // download mode: with 5 books, 3 in download mode and all downloaded,
                // hasUnLoadedBooks is false but 3 != 5 keeps isAllDownloaded false.
                final RealmResults<BookShelfData> booksInDownloadMode = seriesItems.where()
                        .equalTo("isDownloadMode", Boolean.TRUE).findAll();
                unLoadedBooks =
                        booksInDownloadMode.where().equalTo("downloaded", Boolean.FALSE).findAll();

                hasUnLoadedBooks = unLoadedBooks.size() > 0;

                isAllDownloaded = booksInDownloadMode.size() == seriesItems.size()
                        && unLoadedBooks.size() == 0;
            }

            // With nothing left to download, the cell's expiry is the first book of the series, in
            // result order, whose fixed term parses to a date.
            if (!hasUnLoadedBooks) {
                int i = 0;
                while (i <= seriesItems.size() - 1) {
                    if (expireDate != null) {
                        break;
                    }
                    expireDate = DateFormatUtils.parse(seriesItems.get(i).getFixedTerm());
                    ++i;
                }
            } else {
                boolean findDownloadingBook = false;

                // This series holds the service's first book; if that book is still undownloaded
                // its stored count becomes the sector value and no status text is shown.
                if (bookShelfData.getProductKey().equals(downloadingSeriesKey) && DownloadService.getInstance() != null) {

                    final BookShelfData downloadingBook = unLoadedBooks.where()
                            .equalTo("id", downloadingBookId).findFirst();

                    if (downloadingBook != null) {
                        findDownloadingBook = true;
                        currentProgress = downloadingBook.getLegacyCount();
                    }
                }

                if (findDownloadingBook) {
                    // ダウンロード中の作品が存在した場合
                    statusText = null;
                } else {
                    // Progress defaults to 0, then a copy of the service's queue is scanned for
                    // the first item whose book belongs to this series.
                    Book downloadingBook = null;
                    currentProgress = 0;

                    if (DownloadService.getInstance() != null) {
                        DownloadService downloadService = DownloadService.getInstance();
                        String seriesProductKey = bookShelfData.getProductKey();

                        if (!CollectionUtils.isEmpty(downloadService.items)
                                && !TextUtils.isEmpty(seriesProductKey)) {
                            List<DownloadServiceItem> tempArray = new ArrayList<>(downloadService.items);
                            for (DownloadServiceItem item : tempArray) {
                                if (item == null
                                        || item.book == null
                                        || !seriesProductKey.equals(BookShelfData.makeKey(item.book.series_id, item.book.productId))) {
                                    continue;
                                }
                                downloadingBook = item.book;
                                break;
                            }
                        }
                    }

                    // The sector shows the stored count of the first undownloaded book whose
                    // currentProgress field is not 0.
                    final BookShelfData unLoadedBookInDownloadMode = unLoadedBooks.where()
                            .notEqualTo("currentProgress", Integer.valueOf(0)).findFirst();
                    if (unLoadedBookInDownloadMode != null) {
                        currentProgress = unLoadedBookInDownloadMode.getLegacyCount();
                    }

                    // A queued book means waiting; with nothing queued, 0 progress in downloadOnly
                    // mode means not downloaded, with the sector hidden; anything else reads as
                    // paused.
                    if (downloadingBook != null) {
                        statusText = context.getString(R.string.waiting);
                    } else if (currentProgress == 0 && downloadOnly) {
                        statusText  = context.getString(R.string.not_downloaded);
                        isNotDownloaded = true;
                    } else {
                        // 分からない
                        statusText = context.getString(R.string.paused);
                    }
                }
            }

            // A series cell shows the progress overlay whenever any counted book is still
            // undownloaded.
            showDownloadProgress = hasUnLoadedBooks;
        }
        // endregion

        int textAlign;

        if (showDownloadProgress) {
            textAlign = Gravity.LEFT;
        } else {
            // Labels are centred only when no progress is shown and downloadOnly is set.
            textAlign = downloadOnly ? Gravity.CENTER : Gravity.LEFT;
        }

        // region Views
        if (showDownloadProgress) {
            // While progress is shown the finish mark and expiry background stay hidden, because
            // the status text and sector take the cell.
            viewHolder.statusText.setGravity(textAlign);

            if (statusText != null) {
                viewHolder.statusText.setText(statusText);
                viewHolder.statusText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.statusText.setVisibility(View.GONE);
            }

            if (isNotDownloaded) {
                viewHolder.progress.setVisibility(View.GONE);
            } else {
                viewHolder.progress.setBackgroundResource(backgroundRid);
                viewHolder.progress.setProgress(currentProgress);
                viewHolder.progress.setVisibility(View.VISIBLE);
            }

            viewHolder.finishMark.setVisibility(View.GONE);
            viewHolder.expireBackground.setVisibility(View.GONE);

        } else {
            viewHolder.progress.setVisibility(View.GONE);
            viewHolder.statusText.setVisibility(View.GONE);
            // The finish mark needs everything downloaded and is never shown in downloadOnly mode.
            viewHolder.finishMark.setVisibility(
                    (isAllDownloaded && !downloadOnly) ? View.VISIBLE : View.GONE);

            if (expireDate != null) {
                viewHolder.statusText.setGravity(textAlign);
                viewHolder.expireBackground.setVisibility(View.VISIBLE);
                viewHolder.statusText.setVisibility(View.VISIBLE);
                // A series cell's date came from only one of its books, so it shows a fixed text
                // instead of that date; a book cell shows the date formatted by
                // DateFormatUtils.formatMd.
                if (BaseBookShelfFragment.BookShelfMode.Series.equals(bookShelfMode)) {
                    viewHolder.statusText.setText(R.string.has_read_limitation);
                } else {
                    viewHolder.statusText.setText(context.getString(R.string.bookshelf_expire_date, DateFormatUtils.formatMd(context, expireDate)));
                }
            } else {
                viewHolder.expireBackground.setVisibility(View.GONE);
                viewHolder.statusText.setVisibility(View.GONE);
            }
        }
        // endregion

        if (viewHolder.deleteButton != null) {
            // Visible only in edit mode. A click is forwarded as an item click on the parent so
            // the usual item click handling sees it.
            viewHolder.deleteButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
            viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The adapter position is shifted past header items: in EditableGridView each
                    // header takes a whole row of numColumns slots, so 1 header and 3 columns turn
                    // position 4 into 7; a ListView adds its header count. The id still comes from
                    // the unshifted position.
                    int _position = position;

                    if (parent instanceof EditableGridView) {
                        EditableGridView gridView = (EditableGridView) parent;
                        int numColumns = gridView.getNumColumnsCompat();
                        int headerItemCount = gridView.getHeaderViewsCount() * numColumns;

                        _position += headerItemCount;
                    } else if (parent instanceof ListView) {
                        _position += ((ListView) parent).getHeaderViewsCount();
                    }

                    ((AdapterView) parent).performItemClick(v, _position, PurchasedItemListAdapter2.this.getItemId(position));
                }
            });
        }

        if (viewHolder.thumbnail != null) {
            String thumbnailUrl;
            final boolean isLocalImage = !TextUtils.isEmpty(bookShelfData.getExtraText()) && new File(bookShelfData.getExtraText()).exists();
            if (isLocalImage) {
                thumbnailUrl = "file://" + bookShelfData.getExtraText();
            } else {
                thumbnailUrl = bookShelfData.getThumbnail();
            }

            final ImageView thumbnailView = viewHolder.thumbnail;

            PicassoLoadingViewHoldCallback picassoLoadingViewHoldCallback = new PicassoLoadingViewHoldCallback("#FFFFFF", viewHolder.thumbnail) {
                @Override
                public void onError() {
                    // On failure the view is cleared with a null load, and the id is marked
                    // pending so later getView calls stop requesting this URL. Exceptions are
                    // swallowed.
                    try {
                        RequestCreator requestCreator = LineManga.getPicasso().load((String) null);
                        requestCreator.noFade();
                        requestCreator.into(viewHolder.thumbnail, null);

                        if (!pendingThumbnails.contains(bookId)) {
                            pendingThumbnails.add(bookId);
                        }
                    } catch(Exception ignored) {}
                }

                @Override
                public void onSuccess() {
                    try {
                        final Drawable drawable = thumbnailView.getDrawable();
                        // The ratio needs a real drawable with a positive height.
                        if (drawable == null || drawable.getIntrinsicHeight() <= 0) {
                            return;
                        }

                        // only while the adapter's results are still usable
                        RealmResults<BookShelfData> results = PurchasedItemListAdapter2.this.realmResults;
                        // getRowAspectRatio reads items through these results, so nothing is
                        // recorded once they are null or invalid.
                        if (results != null && results.isValid()) {
                            // Height over width, e.g. a 300 by 450 image gives 1.5.
                            float aspectRatio = (0f + drawable.getIntrinsicHeight()) / drawable.getIntrinsicWidth();
                            if (aspectRatio > 0) {
                                // The row's ratio is taken before this one is stored, so the
                                // comparison tells whether this image makes the row taller. Only
                                // then is a redraw posted, which runs after the callback returns.
                                float currentAspectRatio = getRowAspectRatio(position);

                                aspectRatios.put(bookId, aspectRatio);
                                if (aspectRatio > currentAspectRatio) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            notifyDataSetChanged();
                                        }
                                    });
                                }
                            }

                            if (pendingThumbnails.contains(bookId)) {
                                pendingThumbnails.remove(bookId);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            };

            // A pending id gets a null load with no callback, so the cell stays empty and the
            // failed URL is not retried here.
            if (pendingThumbnails.contains(bookShelfData.getId())) {
                RequestCreator requestCreator = LineManga.getPicasso().load((String) null);
                requestCreator.noFade();
                requestCreator.into(viewHolder.thumbnail, null);
            } else {
                RequestCreator requestCreator = LineManga.getPicasso().load(thumbnailUrl);
                requestCreator.noFade();
                requestCreator.noFade().into(viewHolder.thumbnail, picassoLoadingViewHoldCallback);
            }

            // Remote thumbnails are also passed to ImageDownloader under the book id. The first
            // exception disables this until the next initialize.
            if (!isLocalImage && imageDownloadEnabled) {
                try {
                    ImageDownloader.getInstance(this.context).downloadImage(bookShelfData.getId(), bookShelfData.getThumbnail());
                } catch (Exception ignored) {
                    imageDownloadEnabled = false;
                }
            }

            if (showDownloadProgress)  {
                // Cells that show progress get their thumbnail darkened behind the status.
                viewHolder.thumbnail.setColorFilter(Color.parseColor("#90000000"), PorterDuff.Mode.DARKEN);
            } else {
                viewHolder.thumbnail.setColorFilter(0);
            }
        }

        return convertView;
    }

    @Override
    public long getItemId(int position) {
        // Derived from the item's hashCode and also passed as the id of forwarded delete clicks.
        BookShelfData item = getItem(position);
        return item.hashCode();
    }

    @Override
    public void swapItems(int from, int to) {
        // The adapter does not reorder anything itself; without a listener a swap has no effect.
        if (onItemMoveListener != null) {
            onItemMoveListener.onItemMove(from, to);
        }
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
