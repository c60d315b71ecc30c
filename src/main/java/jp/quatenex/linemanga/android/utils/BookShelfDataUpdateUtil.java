/*
 * Refreshes derived data for the books on the local shelf. refreshSeriesInfo converts shelf rows
 * to Book objects, collects their ids and splits them into comma-joined batches of up to 100. It
 * then requests series info for each batch and writes the series fields and the new order back.
 * updateBookContentIds records the DRM content ids of downloaded books, and deleteDatabase removes
 * the database file.
 */
package jp.quatenex.linemanga.android.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.BookShelfData;
import jp.quatenex.linemanga.android.model.API;
import jp.quatenex.linemanga.android.model.API$SeriesInfo;
import jp.quatenex.linemanga.android.model.BookShelf;
import jp.quatenex.linemanga.android.viewer.BaseViewerActivity$BookContentIdInfo;
import jp.quatenex.linemanga.android.viewer.util.DrmUtils;

import org.json.JSONException;

public class BookShelfDataUpdateUtil {

    public static ArrayList<Book> toBooks(List<BookShelfData> data) {
        ArrayList<Book> ret = new ArrayList<>();
        for(BookShelfData d : data) {
            Book book = new Book();
            book.setFromBookShelfData(d);
            ret.add(book);
        }
        return ret;
    }

    /**
     * A HashSet removes duplicates, so a book that is also another book's nextBook is listed once;
     * the returned order is unspecified. Null books and empty ids are skipped.
     */
    public static ArrayList<String> collectSeriesIds(List<Book> data) {
        HashSet<String> ret = new HashSet<>();
        for (Book book : data) {
            if (book != null) {
                if (!TextUtils.isEmpty(book.id)) {
                    ret.add(book.id);
                }
                if (book.nextBook != null && !TextUtils.isEmpty(book.nextBook.id)) {
                    ret.add(book.nextBook.id);
                }
            }
        }
        return new ArrayList<>(ret);
    }


    // Joins the ids into comma-separated groups of at most 100.
    public static ArrayList<String> batchIds(List<String> seriesId) {
        ArrayList<String> ret = new ArrayList<>();
        ArrayList<String> batches = new ArrayList<>();
        // With 250 ids, i = 99 and i = 199 each flush a full batch of 100 and clear it, and i =
        // 249 flushes the last 50, giving three strings. With exactly 100 ids one string results,
        // and an empty list yields none.
        for (int i = 0; i < seriesId.size(); i++) {
            batches.add(seriesId.get(i));
            if (i == seriesId.size() - 1 || batches.size() == 100) {
                String batch = TextUtils.join(",", batches);
                ret.add(batch);
                if (i != seriesId.size() - 1) {
                    batches.clear();
                }
            }
        }
        return ret;
    }

    // Fetches the series info of every book on the shelf and stores it with the new series order.
    public static void refreshSeriesInfo(Context context) throws JSONException {
        BookShelf dh = new BookShelf(context);
        ArrayList<BookShelfData> shelfData = dh.getBooks(null);
        // An empty shelf returns before any API call is made.
        if (shelfData == null || shelfData.size() == 0) {
            return;
        }
        ArrayList<Book> books = toBooks(shelfData);
        ArrayList<String> seriesId = collectSeriesIds(books);
        Map<String, API$SeriesInfo> seriesInfoMap = new HashMap<>();
        ArrayList<String> batchedIds = batchIds(seriesId);
        // Each batch is one request, and putAll merges the maps; a later batch overwrites an id
        // that was returned twice.
        for (String batchedId : batchedIds) {
            API api = new API(context);
            seriesInfoMap.putAll(api.getSeriesInfoMap(batchedId));
        }
        // Books missing from the reply keep their current series fields.
        for (Book book : books) {
            API$SeriesInfo series = seriesInfoMap.get(book.id);
            if (series == null) {
                continue;
            }
            book.series_id = series.seriesId;
            book.series_name = series.seriesName;
            book.series_row = series.seriesRow;
        }
        // Series fields must be stored first, because the new order is computed from the grouped
        // shelf data read back after that update.
        dh.updateSeriesInfo(books);
        dh.changeSeriesOrder(dh.getSeriesGroupedSeriesShelfDataByOrder());
    }

    // Stores the DRM content id of every downloaded book on the shelf.
    public static void updateBookContentIds(Context context) {
        // The content id cache runs even when the shelf turns out to be empty.
        PrefUtils.getInstance(context).cacheContentIds();

        BookShelf dh = new BookShelf(context);
        ArrayList<BookShelfData> shelfData = dh.getBooks(null);
        if (shelfData == null || shelfData.size() == 0) {
            return;
        }

        ArrayList<BaseViewerActivity$BookContentIdInfo> infos = new ArrayList<>();
        for(BookShelfData b : shelfData) {
            // Only downloaded books have a file to read the content id from, so the others get no
            // entry.
            if (b.downloaded) {
                BaseViewerActivity$BookContentIdInfo info = new BaseViewerActivity$BookContentIdInfo();
                info.bookId = b.id;
                info.contentId = DrmUtils.getContentId(b.filepath);
                infos.add(info);
            }
        }

        dh.updateBookContentIds(infos);
    }

    /**
     * Removes the "ToonDatabase.db" file from the app's database directory if it exists; any
     * failure is ignored.
     */
    public static void deleteDatabase(Context context) {
        try {
            File database = context.getDatabasePath("ToonDatabase.db");
            if (database.exists()) {
                database.delete();
            }
        } catch (Exception ignored) {}
    }

}
