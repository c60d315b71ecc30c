/*
 * Shows bookshelf rows from a Realm result as list items with a title, download status text, a
 * status icon button, a sector progress bar and a cover image. In Series mode each row summarizes
 * every BookShelfData in indexData whose bookShelfIndexId equals the row's product key; otherwise
 * a row shows its own entry. Live state comes from DownloadService.getProgress, which is asked
 * only when ServiceUtil reports the service running; otherwise the status is taken as -1. In Books
 * mode the first row also carries a header offering to download the remaining volumes. Both that
 * header text and each row's button raise an item click on the parent list instead of acting
 * directly.
 */
package jp.quatenex.linemanga.android.adapter;

import android.content.Context;
import android.text.TextUtils;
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
import java.util.List;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.fragment.BaseBookShelfFragment;
import jp.quatenex.linemanga.android.realm.object.BookShelfData;
import jp.quatenex.linemanga.android.realm.object.BookShelfIndexData;
import jp.quatenex.linemanga.android.service.DownloadService;
import jp.quatenex.linemanga.android.service.ServiceUtil;
import jp.quatenex.linemanga.android.ui.SectorProgressBar;
import jp.quatenex.linemanga.android.utils.ImageDownloader;
import jp.quatenex.linemanga.android.utils.PicassoLoadingViewHoldCallback;

/**
 * ダウンロード蔵書のリスト表示用アダプター
 *
 */
public class DownloadListAdapter extends RealmBaseAdapter<BookShelfData> {
    /**
     * Used to inflate rows, read strings and check whether the download service is running.
     */
    private Context listContext;
    /**
     * Series makes each row aggregate a series; Books enables the first-row header.
     */
    private BaseBookShelfFragment.BookShelfMode shelfMode;
    /**
     * Holds the full bookshelf list that the per-series queries filter.
     */
    private BookShelfIndexData indexData;

    public DownloadListAdapter(Context listContext, RealmResults<BookShelfData> data, BaseBookShelfFragment.BookShelfMode shelfMode, BookShelfIndexData indexData) {
        super(listContext, data);
        this.listContext = listContext;
        this.indexData = indexData;
        this.shelfMode = shelfMode;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        BaseViewHolder viewHolder;
        View view = convertView;

        if (view == null) {
            // Views are looked up once per inflated row and kept in the holder for reuse.
            view = LayoutInflater.from(listContext).inflate(R.layout.purchased_book_download_list_item, null);
            viewHolder = new BaseViewHolder();
            viewHolder.firstExtraMargin = view.findViewById(jp.quatenex.linemanga.android.R.id.first_extra_margin);
            viewHolder.thumbnail = (ImageView) view.findViewById(jp.quatenex.linemanga.android.R.id.book_thumbnail);
            viewHolder.titleView = (TextView) view.findViewById(jp.quatenex.linemanga.android.R.id.book_title);
            viewHolder.downloadStatusView = (TextView) view.findViewById(jp.quatenex.linemanga.android.R.id.book_download_status);
            viewHolder.totalNumberView = (TextView) view.findViewById(jp.quatenex.linemanga.android.R.id.total_number);
            viewHolder.statusDivider = view.findViewById(jp.quatenex.linemanga.android.R.id.status_divider);
            viewHolder.downloadButton = (ImageView) view.findViewById(jp.quatenex.linemanga.android.R.id.book_download_btn);
            viewHolder.progressBar = (SectorProgressBar) view.findViewById(jp.quatenex.linemanga.android.R.id.progress);
            viewHolder.addAllLayout = view.findViewById(jp.quatenex.linemanga.android.R.id.add_all_layout);
            viewHolder.dividerView = view.findViewById(jp.quatenex.linemanga.android.R.id.divider_common);

            view.setTag(viewHolder);
        } else {
            viewHolder = (BaseViewHolder) view.getTag();
        }

        BookShelfData rowData = getItem(position);

        // Every status value starts from "nothing in progress" on each bind, so a recycled row
        // never keeps an earlier row's state.
        String downloadStatus = "";
        int downloadIcon = R.drawable.bookshelf_download_status_start;
        int totalCount = 0;
        int currentCount = 0;
        int progress = 0;
        boolean isSeries = BaseBookShelfFragment.BookShelfMode.Series.equals(this.shelfMode);
        boolean isAllDownloaded = false;
        boolean isDownloading = false;

        View.OnClickListener addAllListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // ListView positions include header views, so the adapter position is shifted
                // first; with one list header, adapter position 0 is reported as 1, and the
                // shifted index is also what getItemId receives.
                int i = position;
                if (parent instanceof ListView) {
                    i += ((ListView) parent).getHeaderViewsCount();
                }
                ((AdapterView) parent).performItemClick(v, i, getItemId(i));
            }
        };
        // The download-all header appears only on position 0 and only in Books mode.
        if (position == 0 && BaseBookShelfFragment.BookShelfMode.Books.equals(shelfMode)) {
            View addAunLayout = viewHolder.addAllLayout;
            addAunLayout.setVisibility(View.VISIBLE);
            String productId = rowData.getProductKey();
            List<BookShelfData> seriesDataList;
            if (BaseBookShelfFragment.BookShelfMode.Books.equals(shelfMode)) {
                // Collects every entry whose bookShelfIndexId equals this row's product key.
                seriesDataList = indexData.getBookShelfDataList().where().equalTo("bookShelfIndexId", productId).findAll();
            } else {
                seriesDataList = indexData.getBookShelfDataList();
            }

            int seriesCount = seriesDataList.size();
            int seriesDownloadedCount = 0;
            boolean hasBookNotDownload = false;
            boolean serviceRunning = ServiceUtil.isServiceRunning(listContext);
            // An entry counts as downloaded when getLegacyFlag and getFlag are both true. With
            // getLegacyFlag false it counts as not downloaded. With getLegacyFlag true and getFlag
            // false it counts as not downloaded only when the status is -1, so entries the service
            // reports as queued or active count as neither.
            for (BookShelfData seriesRowData : seriesDataList) {
                if (seriesRowData.getLegacyFlag() && seriesRowData.getFlag()) {
                    seriesDownloadedCount++;
                } else {
                    if (!seriesRowData.getLegacyFlag()) {
                        hasBookNotDownload = true;
                    } else {
                        int status = -1;
                        if (serviceRunning) {
                            status = DownloadService.getInstance().getProgress(seriesRowData.getId());
                        }
                        if (status == -1) {
                            hasBookNotDownload = true;
                        }
                    }
                }
            }
            // The header's status and count texts are hidden; only the centered text is used.
            addAunLayout.findViewById(jp.quatenex.linemanga.android.R.id.header_status_text).setVisibility(View.GONE);
            addAunLayout.findViewById(jp.quatenex.linemanga.android.R.id.header_count_text).setVisibility(View.GONE);
            TextView centerText = (TextView) addAunLayout.findViewById(jp.quatenex.linemanga.android.R.id.header_center_text);
            centerText.setVisibility(View.VISIBLE);

            // E.g. 10 entries with 4 downloaded and at least one not yet started shows the
            // download-all text with 6 and a click listener. If every undownloaded entry is
            // already with the service, the text says the rest is downloading and is not
            // clickable. Equal counts show that all volumes are downloaded.
            if (seriesCount == seriesDownloadedCount || !hasBookNotDownload) {
                // 全巻終わっている場合、またはダウンロードしていない巻がないの場合
                centerText.setText(seriesDownloadedCount != seriesCount ? R.string.downloading_rest_book : R.string.all_book_downloaded);
                centerText.setOnClickListener(null);
            } else {
                centerText.setText(listContext.getString(R.string.bookshelf_download_all_books, seriesCount - seriesDownloadedCount));
                centerText.setOnClickListener(addAllListener);
            }
            // Only the centered text takes clicks; the layout's own listener is cleared.
            addAunLayout.setOnClickListener(null);
        } else {
            // Hidden on every other row, so a recycled view that once held the header does not
            // keep showing it.
            viewHolder.addAllLayout.setVisibility(View.GONE);
        }

        if (isSeries) {
            // シリーズモードはシリーズ詳細を示す
            RealmResults<BookShelfData> seriesDataList = indexData.getBookShelfDataList().where()
                    .equalTo("bookShelfIndexId", rowData.getProductKey()).findAll();
            totalCount = seriesDataList.size();
            // currentCount counts entries with downloaded set to true; an empty series is 0 of 0
            // and therefore counts as fully downloaded.
            RealmResults<BookShelfData> downloadedDataList = seriesDataList.where().equalTo("downloaded", true).findAll();
            currentCount = downloadedDataList.size();
            isAllDownloaded = currentCount == seriesDataList.size();
            // Entries in download mode that have not finished; any one of them marks the whole row
            // as downloading.
            RealmResults<BookShelfData> downloadingDataList = seriesDataList.where().equalTo("isDownloadMode", true)
                    .equalTo("downloaded", false).findAll();
            isDownloading = downloadingDataList.size() > 0;
            // 進行度をカウントする
            if (isDownloading) {
                int downloadWaitingCount = 0;
                int newProgress = 0;
                for (BookShelfData data : downloadingDataList) {
                    // progress is seeded from the first entry with a nonzero getLegacyCount, then
                    // replaced by the count of each entry the service reports as 100, so the last
                    // active entry in query order sets the bar.
                    if (progress == 0) {
                        progress = data.getLegacyCount();
                    }
                    int status = -1;
                    if (ServiceUtil.isServiceRunning(listContext)) {
                        status = DownloadService.getInstance().getProgress(data.getId());
                    }
                    if (status == 1) {
                        downloadWaitingCount++;
                    } else if (status == 100) {
                        newProgress++;
                        progress = data.getLegacyCount();
                    }
                }
                // Precedence: any active entry (100) gives downloading; otherwise any waiting
                // entry (1) gives waiting; otherwise the series is shown as paused with the
                // restart icon.
                if (newProgress > 0) {
                    downloadStatus = listContext.getString(R.string.downloading);
                    downloadIcon = R.drawable.bookshelf_download_status_pause;
                } else if (downloadWaitingCount > 0) {
                    downloadStatus = listContext.getString(R.string.waiting);
                    downloadIcon = R.drawable.bookshelf_download_status_pause;
                } else {
                    downloadStatus = listContext.getString(R.string.paused);
                    downloadIcon = R.drawable.bookshelf_download_status_restart;
                }
            } else if (isAllDownloaded) {
                // Nothing is in progress and every entry is downloaded, so the row shows finished
                // with the delete icon.
                downloadStatus = listContext.getString(R.string.download_finished);
                downloadIcon = R.drawable.bookshelf_download_status_delete;
            } else {
                //ステータス表記は空けて、アイコンで表現する。
                downloadStatus = null;
                downloadIcon = R.drawable.bookshelf_download_status_start;
            }
        } else {
            // 進行度をカウントする
            if (rowData.getLegacyFlag()) {
                // For a single book, getLegacyFlag true with getFlag false means in progress, and
                // getFlag true means finished; getLegacyCount is read either way but only shown
                // while in progress.
                isDownloading = !rowData.getFlag();
                progress = rowData.getLegacyCount();
                if (isDownloading) {
                    int status = -1;
                    if (ServiceUtil.isServiceRunning(listContext)) {
                        status = DownloadService.getInstance().getProgress(rowData.getId());
                    }
                    // Service codes map to states: 1 waiting, 0 pausing, -1 paused (also used when
                    // the service is not running), 100 downloading. Any other code leaves the
                    // status text empty and shows the start icon.
                    if (status == 1) {
                        downloadStatus = listContext.getString(R.string.waiting);
                        downloadIcon = R.drawable.bookshelf_download_status_pause;
                    } else if (status == 0) {
                        // PAUSING
                        downloadStatus = listContext.getString(R.string.pausing);
                        downloadIcon = R.drawable.bookshelf_download_status_restart;
                    } else if (status == -1) {
                        // PAUSE
                        downloadStatus = listContext.getString(R.string.paused);
                        downloadIcon = R.drawable.bookshelf_download_status_restart;
                    } else if (status == 100) {
                        downloadStatus = listContext.getString(R.string.downloading);
                        downloadIcon = R.drawable.bookshelf_download_status_pause;
                    } else {
                    downloadIcon = R.drawable.bookshelf_download_status_start;
                    }
                } else {
                    // ダウンロード完了は結果だけ、もう一度ダウンロードボタンがいらない。
                    downloadStatus = listContext.getString(R.string.download_finished);
                    downloadIcon = R.drawable.bookshelf_download_status_delete;
            }
            } else {
                // With getLegacyFlag false the row shows no status text, no progress bar and the
                // start icon.
                downloadIcon = R.drawable.bookshelf_download_status_start;
            }
        }

        // 余裕のマージン
        if (position == 0) {
            // Only the first row shows the extra top margin; the view is hidden again when it is
            // reused for later rows.
            viewHolder.firstExtraMargin.setVisibility(View.VISIBLE);
        } else {
            viewHolder.firstExtraMargin.setVisibility(View.GONE);
        }

        viewHolder.dividerView.setVisibility(View.VISIBLE);
        // タイトルをセットする。
        if (isSeries) {
            viewHolder.titleView.setEllipsize(TextUtils.TruncateAt.END);
            // A missing series id or series name falls back to the product name.
            viewHolder.titleView.setText((rowData.getSeriesId() == null || rowData.getSeriesName() == null) ? rowData.getProductName() : rowData.getSeriesName());
        } else {
            // The middle ellipsis keeps both the start of the product name and the end of the
            // appended name visible; that name is added after a space only when it is non-empty.
            viewHolder.titleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            viewHolder.titleView
                    .setText(TextUtils.isEmpty(rowData.getName()) ? rowData.getProductName() : rowData.getProductName() + " " + rowData.getName());
        }

        // 全アイテム数をセットする
        boolean showDivider = false;
        if (isSeries) {
            // A fully downloaded series shows only the total; otherwise it shows the downloaded
            // count and the total, e.g. 3 and 10.
            String s = isAllDownloaded ? listContext.getString(R.string.download_list_series_number, totalCount) : listContext.getString(
                    R.string.download_list_series_number_downloading, currentCount, totalCount);
            viewHolder.totalNumberView.setText(s);
            viewHolder.totalNumberView.setVisibility(View.VISIBLE);
            showDivider = true;
        } else {
            viewHolder.totalNumberView.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(downloadStatus)) {
            viewHolder.downloadStatusView.setText(downloadStatus);
            viewHolder.downloadStatusView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.downloadStatusView.setVisibility(View.GONE);
            // Without status text, the divider between the count and the status is dropped.
            showDivider = false;
        }
        // INVISIBLE keeps the divider's space when both count and status show; GONE removes it.
        viewHolder.statusDivider.setVisibility(showDivider ? View.INVISIBLE : View.GONE);

        // ダウンロードボタンをセットする
        viewHolder.downloadButton.setOnClickListener(addAllListener);
        viewHolder.downloadButton.setImageResource(downloadIcon);

        // 進行度をセットする
        if (isDownloading) {
            viewHolder.progressBar.setProgress(progress);
            viewHolder.progressBar.setVisibility(View.VISIBLE);
        } else {
            viewHolder.progressBar.setVisibility(View.GONE);
        }

        boolean hasDownloadedImage = !TextUtils.isEmpty(rowData.getExtraText()) && new File(rowData.getExtraText()).exists();//ダウンロードされた表紙があるかどうか

        String imageUrl = hasDownloadedImage ? "file://" + rowData.getExtraText() : rowData.getThumbnail();

        RequestCreator requestCreator = LineManga.getPicasso().load(imageUrl);
        requestCreator.noFade();
        // A new loading callback is created on every bind.
        requestCreator.into(viewHolder.thumbnail, new PicassoLoadingViewHoldCallback(viewHolder.thumbnail));

        // While no local cover file exists, every bind asks ImageDownloader to fetch the thumbnail
        // keyed by this row's id.
        if (!hasDownloadedImage) {
            //表紙画像をダウンロードする
            ImageDownloader.getInstance(listContext).downloadImage(rowData.getId(), rowData.getThumbnail());
        }

        return view;
    }

    /**
     * Holds the row's views, filled once when the row is inflated and reused on later binds.
     */
    static class BaseViewHolder {
        public View addAllLayout;
        public View firstExtraMargin;
        public ImageView thumbnail;
        public TextView titleView;
        public TextView downloadStatusView;
        public TextView totalNumberView;
        public View statusDivider;
        public ImageView downloadButton;
        public SectorProgressBar progressBar;
        public View dividerView;
    }
}
