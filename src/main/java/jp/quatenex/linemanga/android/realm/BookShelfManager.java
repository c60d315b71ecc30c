/*
 * Keeps the user's book shelf in a Realm database file where each BookShelfData record can be
 * linked from two index records: id 1, the shelf that most reads and the per-book setters go
 * through, and id 2, which addBooks fills from book batches and which getAllBookIds,
 * getLatestBuyEpoch and getShelfDataByUniqueId read. Each index holds a books list with new
 * entries put at the front, and a seriesBooks list that keeps one representative per product key,
 * chosen by highest seriesRow and then highest volume. Almost every public method opens its own
 * Realm through getRealm, writes inside explicit transactions and closes the Realm in a finally
 * block. Read methods hand back detached copies. Failures are swallowed and printed only when
 * debugging is enabled.
 */
package jp.quatenex.linemanga.android.realm;

import android.content.Context;
import android.text.TextUtils;

import io.realm.DynamicRealm;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;
import io.realm.RealmMigration;
import io.realm.RealmResults;
import io.realm.RealmSchema;
import io.realm.Sort;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.BookSeriesInfo;
import jp.quatenex.linemanga.android.realm.module.BookShelfDataModule;
import jp.quatenex.linemanga.android.realm.object.BookShelfData;
import jp.quatenex.linemanga.android.realm.object.BookShelfIndexData;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.utils.ImageDownloader;
import jp.quatenex.linemanga.android.utils.PrefUtils;
import jp.quatenex.linemanga.android.utils.ViewerUtil;
import jp.quatenex.linemanga.android.viewer.data.ViewerDrmType;
import jp.quatenex.linemanga.android.viewer.util.DrmUtils;
import jp.quatenex.linemanga.android.viewer.util.ReadingInfoUtils;

/**
 * One shared instance serves all callers. The static lock guards that instance and serialises the
 * series-sorted save and both removal methods, so their read-modify-write steps on the index lists
 * do not interleave with each other.
 */
public class BookShelfManager extends BaseRealmManager {

    private static BookShelfManager instance;
    /**
     * Monitor shared by getInstance, saveWithSeriesSort, removeBookById and removeBooksByIndex;
     * getSecondaryIndexData synchronises on the manager object instead, so it does not take this
     * lock.
     */
    private static final Object lock = new Object();
    /**
     * Built by the first createRealmConfiguration call and reused by any later configuration.
     */
    private BookshelfMigration migration;
    /**
     * Running total of expired id 1 entries removed by updateExpiredBooks. It lives only in
     * memory, so it starts at zero in each new process, and getUncheckedExpiredCount reads and
     * resets it.
     */
    private int uncheckedExpiredCount;


    /**
     * Schema version 4 is the version the migration steps bring an older file up to, ending with
     * the wayOfRead field, so raising it needs a matching new step in BookshelfMigration. The
     * configuration is limited to the classes of BookShelfDataModule and stored under its own file
     * name.
     */
    @Override
    protected final RealmConfiguration createRealmConfiguration(Context context) {
        if(migration==null){
            migration = new BookshelfMigration();
        }
        return new RealmConfiguration.Builder(context)
                .schemaVersion(4L)
                .modules(new BookShelfDataModule())
                .migration(migration)
                .name("bookShelf.rlmdb")
                .build();
    }

    /**
     * Creation and the null check both run under lock, so concurrent first calls still end up with
     * a single instance.
     */
    public static BookShelfManager getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new BookShelfManager();
            }
            return instance;
        }
    }

    /**
     * Unlike the other methods, this one leaves closing the returned Realm to the caller.
     */
    public final Realm openRealm(Context context) {
        return getRealm(context);
    }

    /**
     * Finds the index record with id 1, creating it on first use in a short transaction of its
     * own. Because it may call beginTransaction, it can only be called inside an open transaction
     * once the record already exists, as removeBookById and removeBooksByIndex do.
     */
    public static BookShelfIndexData getPrimaryIndexData(Realm realm){

        BookShelfIndexData primaryIndexData = realm.where(BookShelfIndexData.class)
                .equalTo("id", 1).findFirst();
        if(primaryIndexData == null){
            realm.beginTransaction();
            primaryIndexData = realm.createObject(BookShelfIndexData.class);
            primaryIndexData.setId(1);
            realm.commitTransaction();
        }

        return primaryIndexData;
    }

    /**
     * Same find-or-create pattern as getPrimaryIndexData for the index record with id 2, with the
     * same rule about open transactions.
     */
    public final synchronized BookShelfIndexData getSecondaryIndexData(Realm realm){
        BookShelfIndexData secondaryIndexData = realm.where(BookShelfIndexData.class)
                .equalTo("id", 2).findFirst();
        if(secondaryIndexData == null){
            realm.beginTransaction();
            secondaryIndexData =realm.createObject(BookShelfIndexData.class);
            secondaryIndexData.setId(2);
            realm.commitTransaction();
        }

        return secondaryIndexData;
    }

    /**
     * シリーズソートで本棚データを保存
     */
    private boolean saveWithSeriesSort(Context context, BookShelfData bookShelfData) {
        // The whole save, including the final insert, runs under lock, so it never overlaps
        // removeBookById or removeBooksByIndex.
        synchronized (lock) {
            if (context == null || bookShelfData == null) {
                return false;
            }
            List<BookSeriesInfo> seriesList = null;
            Realm realm = null;
            if (context != null && !CollectionUtils.isEmpty(seriesList)) {

                try {
                    realm = getRealm(context);

                    for (BookSeriesInfo seriesInfo : seriesList) {

                        RealmResults<BookShelfData> shelfDataList = getPrimaryIndexData(realm)
                                .getBooks().where().equalTo("productId", seriesInfo.id).findAll();

                        if (shelfDataList == null || shelfDataList.size() <= 0) {
                            continue;
                        }
                        Iterator<BookShelfData> iterator = shelfDataList.iterator();

                        while (iterator.hasNext()) {
                            BookShelfData savedBook = iterator.next();
                            // Only stored records that have no series id yet are filled in, and
                            // the product key is rebuilt from the series id so the record groups
                            // with the rest of its series.
                            if (TextUtils.isEmpty(savedBook.getSeriesId())) {
                                realm.beginTransaction();
                                savedBook.setSeriesRow(seriesInfo.series_row);
                                savedBook.setSeriesId(seriesInfo.series_id);
                                savedBook.setProductKey(BookShelfData.makeKey(seriesInfo.series_id, savedBook.getProductId()));
                                realm.commitTransaction();
                                BookShelfIndexData primaryIndexData = getPrimaryIndexData(realm);
                                RealmResults<BookShelfData> childBookShelfData = primaryIndexData
                                        .getSeriesBooks().where()
                                        .equalTo("bookShelfIndexId", savedBook.getProductKey())
                                        .findAllSorted("seriesRow", Sort.DESCENDING, "volume", Sort.DESCENDING);
                                // After the key change, more than one series entry can share that
                                // key; the last one in the descending row and volume sort, the
                                // lowest, is dropped.
                                if (childBookShelfData.size() > 1) {
                                    realm.beginTransaction();
                                    BookShelfData data = childBookShelfData.last();
                                    primaryIndexData.getSeriesBooks().remove(data);
                                    realm.commitTransaction();
                                }
                            }
                        }

                    }
                } catch (Exception e) {
                    if (AppConfig.debugEnabled) {
                        e.printStackTrace();
                    }
                } finally {
                    if (realm != null) {
                        realm.close();
                    }
                }
            }
            // In old shelf mode the record carries the legacy flag, the same flag markBookSeen
            // sets and updateDownloadProgress requires.
            if (PrefUtils.getInstance(context).isOldBookShelfMode()) {
                bookShelfData.setLegacyFlag(true);
            }
            // saveImage false lets insertShelfData start a thumbnail download for a record without
            // a local path.
            return insertShelfData(context, bookShelfData, false);
        }
    }

    /**
     * Converts the book to a shelf record and sends it through the series-sorted save, which may
     * start a thumbnail download.
     */
    public final boolean addBook(Context context, Book book) {
        if (book == null) {
            return false;
        }
        return saveWithSeriesSort(context, BookShelfData.toShelfData(book));
    }

    /**
     * Inserts a ready-made record without the old-mode flag. Passing saveImage true means no
     * thumbnail download starts.
     */
    public final boolean addShelfData(Context context, BookShelfData shelfData) {
        if (shelfData == null) {
            return false;
        }
        return insertShelfData(context, shelfData, true);
    }

    /**
     * Merges a batch of books into the id 2 index inside one transaction. With saveReadingInfo
     * false, books already in that index are skipped. With true, their stored records are rebuilt
     * from the new book data while the local download state is kept. Returns false on an empty
     * list, a null context or any failure.
     */
    public final boolean addBooks(Context context, List<Book> books, boolean saveReadingInfo) {
        if (CollectionUtils.isEmpty(books) || context == null) {
            return false;
        }
        Realm realm = null;
        try {
            realm = getRealm(context);
            // Fetched before the batch transaction begins, because the lookup may open a
            // transaction of its own to create the record.
            BookShelfIndexData indexData = getSecondaryIndexData(realm);
            // Product keys that changed for a stored record; pruneDuplicates trims their series
            // entries after the commit.
            List<String> updateBooks = new ArrayList<>();
            realm.beginTransaction();
            for (Book book : books) {
                BookShelfData shelfData;
                // Membership is tested against the id 2 list, while the lookup below searches the
                // whole Realm, so a record can already exist yet still be new to this index.
                boolean hasData = indexData.getBooks().where().equalTo("id", book.getId()).findFirst() != null;
                if (hasData && !saveReadingInfo) {
                    continue;
                }
                shelfData = realm.where(BookShelfData.class)
                        .equalTo("id", book.getId()).findFirst();
                if (shelfData != null) {
                    // The rebuilt record keeps the stored download flag, progress count, local
                    // path, legacy flag and DRM type, so rebuilding it from the book does not drop
                    // local state.
                    BookShelfData newData = BookShelfData.toShelfData(book);
                    // A changed product key can leave two series entries for the same product; the
                    // new key is collected for pruning.
                    if (!newData.getProductKey().equals(shelfData.getProductKey())) {
                        updateBooks.add(newData.getProductKey());
                    }
                    newData.setLegacyFlag(shelfData.getLegacyFlag());
                    newData.setFlag(shelfData.getFlag());
                    newData.setLegacyCount(shelfData.getLegacyCount());
                    newData.setNotes(shelfData.getNotes());
                    newData.setDrmType(shelfData.getDrmType());
                    realm.copyToRealmOrUpdate(newData);
                } else {
                    shelfData = BookShelfData.toShelfData(book);
                    realm.copyToRealmOrUpdate(shelfData);
                }
                // Only books that are new to this index get linked: they are added at the front of
                // books and then placed in seriesBooks.
                if(!hasData) {
                    indexData.getBooks().add(0, shelfData);
                    // isFirst is true when a series entry with this product key already exists in
                    // the id 2 index.
                    boolean isFirst = indexData.getSeriesBooks().where().equalTo("bookShelfIndexId", shelfData.getProductKey()).findFirst() != null;
                    // Takes the highest buyEpoch among this product's books, counting the one just
                    // added, and raises the record's buyEpochAlt to it when it is higher. Example:
                    // stored epochs 100 and 250 and a buyEpochAlt of 180 give 250.
                    Number maxBuyEpoch = indexData
                            .getBooks().where().equalTo("bookShelfIndexId", shelfData.getProductKey())
                            .max("buyEpoch");
                    if(maxBuyEpoch != null && maxBuyEpoch.intValue() > shelfData.getBuyEpochAlt()){
                        shelfData.setBuyEpochAlt(maxBuyEpoch.intValue());
                    }
                    if(isFirst){
                        // Finds the slot that holds this product key; only the first match is
                        // touched.
                        for (int i = 0; i < indexData.getSeriesBooks().size(); i++) {
                            if (shelfData.getProductKey()
                                    .equals(indexData.getSeriesBooks().get(i).getProductKey())) {
                                // The new record takes the slot when it has a higher seriesRow, or
                                // the same seriesRow and a higher volume. Example: with a
                                // representative at row 2 volume 5, a new row 2 volume 6 replaces
                                // it, while a new row 1 volume 9 leaves it in place and only hands
                                // over its buyEpochAlt.
                                boolean majorNewer =
                                        shelfData.getSeriesRow() > indexData.getSeriesBooks().get(i).getSeriesRow();
                                boolean minorNewer = shelfData.getSeriesRow() == indexData.getSeriesBooks().get(i)
                                        .getSeriesRow()
                                        && shelfData.getVolume() > indexData.getSeriesBooks().get(i)
                                        .getVolume();
                                if (majorNewer || minorNewer) {
                                    indexData.getSeriesBooks().set(i, shelfData);
                                } else {
                                    indexData.getSeriesBooks().get(i).setBuyEpochAlt(shelfData.getBuyEpochAlt());
                                }
                                // The touched series moves to the front either way, matching the
                                // newest-first order of the books list.
                                indexData.getSeriesBooks().move(i, 0);
                                break;
                            }
                        }
                    }else{
                        indexData.getSeriesBooks().add(0, shelfData);
                    }
                }
            }
            realm.commitTransaction();
            // Runs after the commit and uses its own Realm and transactions.
            pruneDuplicates(context, updateBooks);
        } catch (Exception e) {
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
            return false;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
        return true;
    }

    /**
     * For each product key, trims the series lists of both index records to one entry. Entries are
     * dropped from the end of a descending seriesRow and volume sort, so the highest row and
     * volume survives. Each removal commits its own transaction, and the loops rely on the query
     * results shrinking as those removals commit.
     */
    private void pruneDuplicates(Context context, List<String> pruneIds) {
        if (context == null || CollectionUtils.isEmpty(pruneIds)) {
            return;
        }
        Realm realm = null;
        try {
            realm = getRealm(context);
            BookShelfIndexData potentialData = getSecondaryIndexData(realm);
            BookShelfIndexData finalData = getPrimaryIndexData(realm);
            for (String pruneId : pruneIds) {
                RealmResults<BookShelfData> result = potentialData.getSeriesBooks().where().equalTo("bookShelfIndexId", pruneId)
                        .findAllSorted("seriesRow", Sort.DESCENDING, "volume", Sort.DESCENDING);
                while (result.size() > 1) {
                    realm.beginTransaction();
                    BookShelfData data = result.last();
                    potentialData.getSeriesBooks().remove(data);
                    realm.commitTransaction();
                }
                result = finalData.getSeriesBooks().where().equalTo("bookShelfIndexId", pruneId)
                        .findAllSorted("seriesRow", Sort.DESCENDING, "volume", Sort.DESCENDING);
                while (result.size() > 1) {
                    realm.beginTransaction();
                    BookShelfData data = result.last();
                    finalData.getSeriesBooks().remove(data);
                    realm.commitTransaction();
                }
            }
        } catch (Exception e) {
            if(AppConfig.debugEnabled){
                e.printStackTrace();
            }
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * Adds a record to the id 1 shelf. An empty id, a null record or a null context gives false. A
     * record whose id is already on the shelf gives true without any write. Otherwise the record
     * is copied into Realm, put at the front of books, and the series list is updated as in
     * addBooks, without the buyEpochAlt step.
     */
    private boolean insertShelfData(Context context, BookShelfData bookShelfData, boolean saveImage) {
        if (bookShelfData == null || TextUtils.isEmpty(bookShelfData.getId()) || context == null) {
            return false;
        }
        Realm realm = null;
        try {
            realm = getRealm(context);
            BookShelfIndexData indexData = getPrimaryIndexData(realm);
            boolean isNewBook = indexData.getBooks().where().equalTo("id",
                    bookShelfData.getId()).findFirst() == null;
            if (!isNewBook) {
                return true;
            }
            realm.beginTransaction();
            realm.copyToRealmOrUpdate(bookShelfData);
            indexData.getBooks().add(0, bookShelfData);
            // True when a series entry for this product key already exists on the shelf.
            boolean exists = indexData.getSeriesBooks().where().equalTo("bookShelfIndexId", bookShelfData.getProductKey()).findFirst() != null;
            if(exists) {
                for (int i = 0; i < indexData.getSeriesBooks().size(); i++) {
                    if (bookShelfData.getProductKey().equals(indexData.getSeriesBooks().get(i).getProductKey())) {
                        boolean majorNewer = bookShelfData.getSeriesRow() > indexData.getSeriesBooks().get(i).getSeriesRow();
                        boolean minorNewer = bookShelfData.getSeriesRow()
                                == indexData.getSeriesBooks().get(i).getSeriesRow()
                                && bookShelfData.getVolume()
                                > indexData.getSeriesBooks().get(i).getVolume();
                        // Unlike addBooks, an older volume leaves the representative untouched,
                        // and nothing is handed over to it; the series still moves to the front.
                        if (majorNewer || minorNewer) {
                            indexData.getSeriesBooks().set(i, bookShelfData);
                        }
                        indexData.getSeriesBooks().move(i, 0);
                        break;
                    }
                }
            }else{
                indexData.getSeriesBooks().add(0, bookShelfData);
            }
            realm.commitTransaction();
            // The thumbnail download starts only after the commit, and only when the record has no
            // local path and the caller did not pass saveImage true.
            if (bookShelfData.getNotes() == null && !saveImage) {
                ImageDownloader.getInstance(context).downloadImage(bookShelfData.getId(), bookShelfData.getThumbnail());
            }

            return true;
        } catch (Exception e) {
            if(AppConfig.debugEnabled){
                e.printStackTrace();
            }
            return false;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * Returns detached copies of the id 1 books, so the list stays usable after the Realm closes.
     * A null context or a failure gives an empty list.
     */
    public final List<BookShelfData> getAllShelfData(Context context) {

        List<BookShelfData> shelfDataList = new ArrayList<>();
        if(context == null){
            return shelfDataList;
        }
        Realm realm = null;
        try {
            realm = getRealm(context);
            RealmResults<BookShelfData> shelfData = getPrimaryIndexData(realm).getBooks().where().findAll();
            if (shelfData.size() > 0) {
                shelfDataList.addAll(realm.copyFromRealm(shelfData));
            }
        } catch (Exception e) {
            if(AppConfig.debugEnabled){
                e.printStackTrace();
            }
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
        return shelfDataList;
    }

    /**
     * Copies every shelved book whose bookShelfIndexId field equals the key. This is the same
     * field the series logic matches against getProductKey.
     */
    public final List<BookShelfData> getShelfDataByIndex(Context context, String bookUniqueIndexId) {
        List<BookShelfData> shelfDataList = new ArrayList<>();
        if(context == null || bookUniqueIndexId == null){
            return shelfDataList;
        }
        Realm realm = null;
        try {
            realm = getRealm(context);
            RealmResults<BookShelfData> result = getPrimaryIndexData(realm).getBooks()
                    .where().equalTo("bookShelfIndexId", bookUniqueIndexId).findAll();
            if (result.size() > 0) {
                shelfDataList.addAll(realm.copyFromRealm(result));
            }
        } catch (Exception e) {
            if(AppConfig.debugEnabled){
                e.printStackTrace();
            }
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
        return shelfDataList;
    }

    /**
     * Ids of every book in the id 2 index. A null context gives an empty list but a failure gives
     * null, so callers must handle both.
     */
    public final List<String> getAllBookIds(Context context) {

        List<String> bookIds = new ArrayList<>();
        if(context == null){
            return bookIds;
        }
        Realm realm = null;
        try {
            realm = getRealm(context);

            // Entries come in list order, and addBooks inserts at index 0, so the most recently
            // added ids come first.
            RealmList<BookShelfData> shelfDataList = getSecondaryIndexData(realm).getBooks();
            for(BookShelfData bookShelfData:shelfDataList){
                bookIds.add(bookShelfData.getId());
            }
        } catch (Exception e) {
            if(AppConfig.debugEnabled){
                e.printStackTrace();
            }
            return null;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
        return bookIds;
    }

    /**
     * Searches only the id 1 shelf, whereas hasBookUniqueIdInRealm also finds records that are
     * linked only from the id 2 index or from neither.
     */
    public final boolean hasBookUniqueId(Context context, String bookUniqueId) {
        if (context == null || TextUtils.isEmpty(bookUniqueId)) {
            return false;
        }
        Realm realm = null;
        try {
            realm = getRealm(context);
            BookShelfData data = getPrimaryIndexData(realm).getBooks().where()
                    .equalTo("bookUniqueId", bookUniqueId).findFirst();
            return data != null;
        } catch (Exception e) {
            if(AppConfig.debugEnabled){
                e.printStackTrace();
            }
            return false;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * Whole-Realm lookup, so a record that removeBook took off the shelf still counts.
     */
    public final boolean hasBookUniqueIdInRealm(Context context, String bookUniqueId) {
        if (context == null || TextUtils.isEmpty(bookUniqueId)) {
            return false;
        }
        Realm realm = null;
        try {
            realm = getRealm(context);
            BookShelfData data = realm
                    .where(BookShelfData.class)
                    .equalTo("bookUniqueId", bookUniqueId)
                    .findFirst();
            return data != null;
        } catch (Exception e) {
            if(AppConfig.debugEnabled){
                e.printStackTrace();
            }
            return false;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * Whole-Realm lookup by id, so it also finds records that are not on the id 1 shelf.
     */
    public final boolean hasId(Context context, String id) {
        if (context == null || TextUtils.isEmpty(id)) {
            return false;
        }
        Realm realm = null;
        try {
            realm = getRealm(context);
            BookShelfData data = realm
                    .where(BookShelfData.class)
                    .equalTo("id", id)
                    .findFirst();
            return data != null;
        } catch (Exception e) {
            if(AppConfig.debugEnabled){
                e.printStackTrace();
            }
            return false;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * Highest buyEpoch in the id 2 index. Gives 0 for a null context, an empty list or a failing
     * query.
     */
    public final int getLatestBuyEpoch(Context context) {
        if (context == null) {
            return 0;
        }
        Realm realm = null;
        try {
            realm = getRealm(context);

            BookShelfData data = getSecondaryIndexData(realm)
                    .getBooks().where().findAllSorted("buyEpoch", Sort.DESCENDING).first();
            if (data == null) {
                return 0;
            } else {
                return data.getBuyEpoch();
            }
        } catch (Exception e) {
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
        return 0;
    }

    /**
     * Recomputes download percentages for id 1 records that carry the legacy flag, are not yet
     * marked downloaded, and have both a positive expected size and a local path. The whole pass
     * is one transaction.
     */
    public final void updateDownloadProgress(Context context) {
        if (context == null) {
            return;
        }
        Realm realm = null;

        try {
            realm = getRealm(context);
            RealmList<BookShelfData> shelfDataList = getPrimaryIndexData(realm).getBooks();
            realm.beginTransaction();
            for(int i=0; i< shelfDataList.size(); i++){
                BookShelfData shelfData = shelfDataList.get(i);
                if (shelfData.getLegacyFlag() && !shelfData.getFlag()
                    &&shelfData.getTimestamp()>0
                    &&!TextUtils.isEmpty(shelfData.getNotes())) {
                    File file = new File(shelfData.getNotes());
                    if (file.exists()) {
                        // timestamp holds the expected size that updateBookFileInfo stored, and
                        // the positive check above keeps the divisor non-zero. The product is
                        // computed in long before the cast. Example: 2,500,000 bytes on disk out
                        // of 10,000,000 gives 25.
                        int progress = (int)((file.length()*100)/shelfData.getTimestamp());
                        shelfData.setLegacyCount(progress);
                    }
                }
            }
            realm.commitTransaction();
        } catch (Exception e) {
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * Despite counting, this method removes books. It walks the id 1 books from the end and
     * completely removes each whose fixed term has expired, returning how many removals reported
     * success. Walking backwards keeps the remaining indexes valid as entries leave the shelf
     * list.
     */
    public final int countViewableBooks(Context context) {
        if (context == null) {
            return 0;
        }
        Realm realm = null;
        int removed = 0;
        try {

            realm = getRealm(context);
            RealmList<BookShelfData> saveShelfDataList = getPrimaryIndexData(realm).getBooks();
            for (int i = saveShelfDataList.size() - 1; i >= 0; i--) {
                if (ViewerUtil.isFixedTermExpired(saveShelfDataList.get(i).getFixedTerm())) {
                    // removeBookById opens its own Realm and transaction, so this loop must not
                    // hold a transaction of its own.
                    if (removeBookById(context, saveShelfDataList.get(i).getId(), true, true)) {
                        removed++;
                    }
                }
            }
        } catch (Exception e) {
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
        } finally {
            if (null != realm) {
                realm.close();
            }
        }
        return removed;
    }

    /**
     * Same expiry sweep over the id 2 books; removal results are ignored and nothing is counted.
     */
    public final void refreshViewableBooks(Context context) {
        if (context == null) {
            return;
        }
        Realm realm = null;
        try {
            realm = getRealm(context);
            RealmList<BookShelfData> saveShelfDataList = getSecondaryIndexData(realm).getBooks();
            for (int i = saveShelfDataList.size() - 1; i >= 0; i--) {
                if (ViewerUtil.isFixedTermExpired(saveShelfDataList.get(i).getFixedTerm())) {
                    removeBookById(context, saveShelfDataList.get(i).getId(), true, true);
                }
            }
        } catch (Exception e) {
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
        } finally {
            if (null != realm) {
                realm.close();
            }
        }
    }

    /**
     * Sweeps the rentals whose term has ended off the shelf and the purchase index; those taken off
     * the shelf wait for the expiry notice in getUncheckedExpiredCount.
     */
    public final void updateExpiredBooks(Context context) {
        // Counting runs first so that the total covers the id 1 removals; removals from the id 2
        // sweep that follows are not added to it.
        uncheckedExpiredCount += countViewableBooks(context);
        refreshViewableBooks(context);
    }

    /** How many rentals updateExpiredBooks took off the shelf since the last call. */
    public final int getUncheckedExpiredCount(Context context) {
        int count = uncheckedExpiredCount;
        uncheckedExpiredCount = 0;
        return count;
    }

    /**
     * Takes the book off the id 1 shelf and deletes its local file, DRM key and reading info. The
     * record itself, its id 2 links and its extraText file stay.
     */
    public final boolean removeBook(Context context, String bookId) {
        return removeBookById(context, bookId, true, false);
    }

    /**
     * Also hands on the id 2 series slot and deletes the file at extraText.
     */
    public final boolean removeBookCompletely(Context context, String bookId) {
        return removeBookById(context, bookId, true, true);
    }

    /**
     * Looks the record up anywhere in Realm and, in one transaction, deletes its files and DRM
     * key. Depending on the flags, it then unlinks the record from the id 1 shelf and hands on
     * series slots. Returns true also when no record has the id, and false only for empty input or
     * a failure.
     */
    public final boolean removeBookById(Context context, String bookId, boolean removeFromShelf, boolean completely) {
        synchronized (lock) {
            if (TextUtils.isEmpty(bookId) || context == null) {
                return false;
            }
            // A complete removal always takes the book off the shelf as well.
            if(completely){
                removeFromShelf = true;
            }
            Realm realm = null;
            try {
                realm = getRealm(context);
                BookShelfData data = realm.where(BookShelfData.class)
                        .equalTo("id", bookId)
                        .findFirst();
                if (data != null) {
                    realm.beginTransaction();
                    // The file and key deletions act straight away; they are not part of the Realm
                    // transaction.
                    deleteBookFiles(data,removeFromShelf,completely);
                    boolean error = false;
                    if(removeFromShelf) {
                        BookShelfIndexData primaryData = getPrimaryIndexData(realm);
                        RealmResults<BookShelfData> childBookShelfData = primaryData.getBooks().where()
                                .equalTo("bookShelfIndexId", data.getProductKey())
                                .findAllSorted("seriesRow", Sort.DESCENDING, "volume", Sort.DESCENDING);
                        // When the removed book is the top of its product by seriesRow and volume
                        // and others remain, the next one takes over the series slot. Example:
                        // with volumes 3, 2 and 1 on the shelf, removing volume 3 makes volume 2
                        // the representative. Otherwise the record is removed from seriesBooks,
                        // which changes nothing if it was not a representative.
                        if (childBookShelfData.size() > 1 && childBookShelfData.first().getId().equals(bookId)) {
                            BookShelfData nextData = childBookShelfData.get(1);
                            for (int i = 0; i < primaryData.getSeriesBooks().size(); i++) {
                                // The slot is matched by product key, which nextData shares with
                                // the removed record.
                                if (nextData.getProductKey().equals(primaryData.getSeriesBooks().get(i).getProductKey())) {
                                    primaryData.getSeriesBooks().set(i, nextData);
                                    break;
                                }
                            }
                        } else {
                            primaryData.getSeriesBooks().remove(data);
                        }
                        // The book always leaves the shelf's books list, whichever series branch
                        // ran.
                        primaryData.getBooks().remove(data);
                        // In the id 2 index only the series slot is handed on, using the same
                        // top-volume test.
                        if (completely) {
                            BookShelfIndexData secondaryData = getSecondaryIndexData(realm);
                            childBookShelfData = secondaryData.getBooks().where()
                                    .equalTo("bookShelfIndexId", data.getProductKey())
                                    .findAllSorted("seriesRow", Sort.DESCENDING, "volume", Sort.DESCENDING);
                            if (childBookShelfData.size() > 1 && childBookShelfData.first().getId().equals(bookId)) {
                                BookShelfData nextData = childBookShelfData.get(1);
                                for (int i = 0; i < secondaryData.getSeriesBooks().size(); i++) {
                                    if (nextData.getProductKey()
                                            .equals(secondaryData.getSeriesBooks().get(i).getProductKey())) {
                                        secondaryData.getSeriesBooks().set(i, nextData);
                                        break;
                                    }
                                }
                            }
                            data.setLegacyFlag(false);
                            // Setting error skips the reset below, so a complete removal clears
                            // only the legacy flag and keeps the download flag, progress, notes
                            // and DRM type on the record.
                            error = true;
                        }
                    }
                    // Clears the download state so the record reads as not downloaded, and an
                    // INFOCITY DRM type falls back to UNKNOWN.
                    if(!error) {
                        data.setFlag(false);
                        data.setLegacyCount(0);
                        data.setNotes(null);
                        data.setLegacyFlag(false);
                        if(ViewerDrmType.INFOCITY.code == data.getDrmType()){
                            data.setDrmType(ViewerDrmType.UNKNOWN.code);
                        }
                    }
                    realm.commitTransaction();
                }
            } catch (Exception e) {
                if(AppConfig.debugEnabled){
                    e.printStackTrace();
                }
                return false;
            } finally {
                if (null != realm) {
                    realm.close();
                }
            }
        }
        return true;
    }

    /**
     * Deletes the local book file at notes and the book's DRM key in every case. Reading info is
     * cleared only when the book leaves the shelf, and the extraText file is deleted only for a
     * complete removal. Empty paths and missing files are skipped, and delete results are not
     * checked.
     */
    private static void deleteBookFiles(BookShelfData data, boolean removeFromShelf, boolean completely) {
        if (data == null) {
            return;
        }
        if (!TextUtils.isEmpty(data.getNotes())) {
            File target = new File(data.getNotes());
            if (target.exists()) {
                target.delete();
            }
        }
        DrmUtils.removeDrmKey(data.getId());
        if(removeFromShelf){
            ReadingInfoUtils.clearReadingInfo(data.getId());
        }
        if (completely && !TextUtils.isEmpty(data.getExtraText())) {
            File previewTarget = new File(data.getExtraText());
            if (previewTarget.exists()) {
                previewTarget.delete();
            }
        }
    }

    /**
     * Clears the download state of every record in Realm that shares the given product key. With
     * completely true it also unlinks those records from the id 1 books and series lists. It
     * iterates from the end, hands no series slot on, and leaves the id 2 index as it is.
     */
    public final boolean removeBooksByIndex(Context context, String bookUniqueId, boolean completely) {
        synchronized (lock) {
            if (TextUtils.isEmpty(bookUniqueId) || context == null) {
                return false;
            }

            Realm realm = null;
            try {
                realm = getRealm(context);
                RealmResults<BookShelfData> shelfData = realm
                        .where(BookShelfData.class)
                        .equalTo("bookShelfIndexId", bookUniqueId)
                        .findAll();
                if(shelfData != null){
                    realm.beginTransaction();
                    BookShelfIndexData indexData = getPrimaryIndexData(realm);
                    for(int i=shelfData.size() -1;i>=0;i--) {
                        // Passes completely as the removeFromShelf argument and false for
                        // completely. As a result, reading info is cleared only for a complete
                        // removal, and the extraText file is never deleted here.
                        deleteBookFiles(shelfData.get(i), completely, false);
                        BookShelfData data = shelfData.get(i);

                        if(completely) {
                            indexData.getBooks().remove(data);
                            indexData.getSeriesBooks().remove(data);
                        }
                        data.setLegacyFlag(false);
                        data.setFlag(false);
                        data.setLegacyCount(0);
                        data.setNotes(null);
                        if(ViewerDrmType.INFOCITY.code == data.getDrmType()){
                            data.setDrmType(ViewerDrmType.UNKNOWN.code);
                        }

                    }
                    realm.commitTransaction();
                }
            } catch (Exception e) {
                if(AppConfig.debugEnabled){
                    e.printStackTrace();
                }
                return false;
            } finally {
                if (realm != null) {
                    realm.close();
                }
            }

            return true;
        }
    }

    /**
     * Stores the path in extraText on any record with this id; that path names the file
     * deleteBookFiles removes on a complete removal.
     */
    public final void updateBookStringField(Context context, String bookId, String imagePath) {
        if (TextUtils.isEmpty(bookId) || context == null) {
            return;
        }
        Realm realm = null;
        try {
            realm = getRealm(context);
            BookShelfData data = realm.where(BookShelfData.class)
                    .equalTo("id", bookId)
                    .findFirst();
            if (data != null) {
                realm.beginTransaction();
                data.setExtraText(imagePath);
                realm.commitTransaction();
            }

        } catch (Exception e) {
            if(realm != null){
                realm.cancelTransaction();
            }
            if(AppConfig.debugEnabled){
                e.printStackTrace();
            }
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * Stores the download state on the shelved record: downloaded goes to flag, the path to notes
     * and the size to timestamp. These are the fields updateDownloadProgress and deleteBookFiles
     * read.
     */
    public final void updateBookFileInfo(Context context, String id, final String localPath, final long fileSize, final boolean downloaded) {
        if (TextUtils.isEmpty(id) || context == null) {
            return;
        }
        Realm realm = null;
        try {
            realm = getRealm(context);
            BookShelfData data = getPrimaryIndexData(realm).getBooks().where()
                    .equalTo("id", id).findFirst();
            if (data != null) {
                realm.beginTransaction();
                data.setFlag(downloaded);
                data.setNotes(localPath);
                data.setTimestamp(fileSize);
                realm.commitTransaction();
            }
        } catch (Exception e) {
            if(AppConfig.debugEnabled){
                e.printStackTrace();
            }
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * Stores the given book, serialised by BookShelfData.nextBookToJson, on the shelved record.
     * Books that are not on the id 1 shelf are left alone.
     */
    public final void setBookData(Context context, String id, Book book) {
        if (TextUtils.isEmpty(id) || context == null) {
            return;
        }
        Realm realm = null;
        try {
            realm = getRealm(context);
            BookShelfData data = getPrimaryIndexData(realm).getBooks().where()
                    .equalTo("id", id).findFirst();
            if (data != null) {
                realm.beginTransaction();
                data.setNextBookJson(BookShelfData.nextBookToJson(book));
                realm.commitTransaction();
            }
        } catch (Exception e) {
            if(AppConfig.debugEnabled){
                e.printStackTrace();
            }
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * Writes marked into the lightNovel field; only records on the id 1 shelf are updated.
     */
    public final void setBookMarked(Context context, String id, Boolean marked) {
        if (TextUtils.isEmpty(id) || context == null) {
            return;
        }
        Realm realm = null;
        try {
            realm = getRealm(context);
            BookShelfData data = getPrimaryIndexData(realm).getBooks().where()
                    .equalTo("id", id).findFirst();
            if (data != null) {
                realm.beginTransaction();
                data.setLightNovel(marked);
                realm.commitTransaction();
            }
        } catch (Exception e) {
            if(AppConfig.debugEnabled){
                e.printStackTrace();
            }
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * Writes locked into the enableChangeWayOfRead field, which the migration adds when going from
     * version 2 to 3.
     */
    public final void setBookLocked(Context context, String id, Boolean locked) {
        if (TextUtils.isEmpty(id) || context == null) {
            return;
        }
        Realm realm = null;
        try {
            realm = getRealm(context);
            BookShelfData data = getPrimaryIndexData(realm).getBooks().where()
                    .equalTo("id", id).findFirst();
            if (data != null) {
                realm.beginTransaction();
                data.setEnableChangeWayOfRead(locked);
                realm.commitTransaction();
            }
        } catch (Exception e) {
            if(AppConfig.debugEnabled){
                e.printStackTrace();
            }
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * Writes value into the wayOfRead field, which the migration adds in its last step.
     */
    public final void setBookIntValue(Context context, String id, Integer value) {
        if (TextUtils.isEmpty(id) || context == null) {
            return;
        }
        Realm realm = null;
        try {
            realm = getRealm(context);
            BookShelfData data = getPrimaryIndexData(realm).getBooks().where()
                    .equalTo("id", id).findFirst();
            if (data != null) {
                realm.beginTransaction();
                data.setWayOfRead(value);
                realm.commitTransaction();
            }
        } catch (Exception e) {
            if(AppConfig.debugEnabled){
                e.printStackTrace();
            }
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * Looks only on the id 1 shelf; findShelfDataById below searches the whole Realm. Both return
     * a detached copy, or null when nothing matches or a failure occurs.
     */
    public final BookShelfData getShelfDataById(Context context, String id) {
        if (TextUtils.isEmpty(id) || context == null) {
            return null;
        }
        Realm realm = null;
        try {
            realm = getRealm(context);
            BookShelfData data = getPrimaryIndexData(realm).getBooks().where().equalTo("id", id).findFirst();
            if(data == null){
                return null;
            }
            return realm.copyFromRealm(data);
        } catch (Exception e) {
            if(AppConfig.debugEnabled){
                e.printStackTrace();
            }
            return null;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * Finds a record by id even when it is linked from neither index record.
     */
    public final BookShelfData findShelfDataById(Context context, String id) {
        if (TextUtils.isEmpty(id) || context == null) {
            return null;
        }
        Realm realm = null;
        try {
            realm = getRealm(context);
            BookShelfData data = realm.where(BookShelfData.class)
                    .equalTo("id", id).findFirst();
            if(data == null){
                return null;
            }
            return realm.copyFromRealm(data);
        } catch (Exception e) {
            if(AppConfig.debugEnabled){
                e.printStackTrace();
            }
            return null;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * Looks in the id 2 index, while getShelfDataByBookUniqueId looks on the id 1 shelf.
     */
    public final BookShelfData getShelfDataByUniqueId(Context context, String UniqueId) {
        if (TextUtils.isEmpty(UniqueId) || context == null) {
            return null;
        }
        Realm realm = null;
        try {
            realm = getRealm(context);
            BookShelfData data = getSecondaryIndexData(realm).getBooks().where().equalTo("bookUniqueId", UniqueId).findFirst();
            if(data == null){
                return null;
            }
            return realm.copyFromRealm(data);
        } catch (Exception e) {
            if(AppConfig.debugEnabled){
                e.printStackTrace();
            }
            return null;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    public final BookShelfData getShelfDataByBookUniqueId(Context context, String bookUniqueId) {
        if (TextUtils.isEmpty(bookUniqueId) || context == null) {
            return null;
        }
        Realm realm = null;
        try {
            realm = getRealm(context);
            BookShelfData data = getPrimaryIndexData(realm).getBooks().where().equalTo("bookUniqueId", bookUniqueId).findFirst();
            if(data == null){
                return null;
            }
            return realm.copyFromRealm(data);
        } catch (Exception e) {
            if(AppConfig.debugEnabled){
                e.printStackTrace();
            }
            return null;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * Sets the legacy flag, which updateDownloadProgress requires and the removal methods clear.
     */
    public final void markBookSeen(Context context, String id) {
        if (TextUtils.isEmpty(id) || context == null) {
            return;
        }
        Realm realm = null;
        try {
            realm = getRealm(context);
            BookShelfData data = getPrimaryIndexData(realm)
                    .getBooks().where().equalTo("id", id).findFirst();
            if (data != null) {
                realm.beginTransaction();
                data.setLegacyFlag(true);
                realm.commitTransaction();
            }
        } catch (Exception e) {
            if(AppConfig.debugEnabled){
                e.printStackTrace();
            }
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * Stores the enum's code. Nothing happens when any argument is missing or the record is not on
     * the id 1 shelf.
     */
    public final void setBookDrmType(Context context, String theId, ViewerDrmType viewerDrmType) {
        if (TextUtils.isEmpty(theId) || context == null || viewerDrmType == null) {
            return;
        }
        Realm realm = null;
        try {
            realm = getRealm(context);
            BookShelfData data = getPrimaryIndexData(realm)
                    .getBooks().where().equalTo("id", theId).findFirst();
            if (data != null) {
                realm.beginTransaction();
                data.setDrmType(viewerDrmType.code);
                realm.commitTransaction();
            }
        } catch (Exception e) {
            if(AppConfig.debugEnabled){
                e.printStackTrace();
            }
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * Brings older files up to schema version 4 by adding the fields later versions need to
     * BookShelfData.
     */
    class BookshelfMigration implements RealmMigration {

        @Override
        public final void migrate(DynamicRealm realm, long oldVersion, long newVersion) {

            // DynamicRealm exposes an editable schema
            RealmSchema schema = realm.getSchema();

            // Each step upgrades one schema version, so older data passes through all later steps
            if (oldVersion == 1) {
                // Step from version 1 to 2: three new fields.
                schema.get("BookShelfData")
                        .addField("buyEpoch", int.class);
                schema.get("BookShelfData")
                        .addField("buyEpochForSeriesSort", int.class);
                schema.get("BookShelfData")
                        .addField("productReading", String.class);
                // Example: a version 1 file passes all three steps, and a version 3 file only the
                // last.
                oldVersion++;
            }
            if(oldVersion<=2){
                // Step from version 2 to 3. The boxed Boolean type makes the field nullable.
                schema.get("BookShelfData")
                        .addField("enableChangeWayOfRead", Boolean.class);
                oldVersion++;
            }

            if(oldVersion<=3){
                // Step from version 3 to 4. Integer is boxed, so the field is nullable as well.
                schema.get("BookShelfData")
                        .addField("wayOfRead", Integer.class);
            }
        }

    }
}
