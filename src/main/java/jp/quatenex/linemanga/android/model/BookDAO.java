/*
 * Maps rows of the SQLite "book" table to and from shelf entries. insert turns a Book into a new
 * row, and the update methods fill in later facts such as the file path, thumbnail path, content
 * id and series data. The query methods read rows back as BookShelfData through fromCursor. Every
 * full-row query selects COLUMNS so that fromCursor can find each name it reads. Most lookups key
 * on book_id, and a few use book_unique_id, product_id or series_id. The database handle comes
 * from the constructor and is never opened or closed here, so the caller owns its lifetime.
 */
package jp.quatenex.linemanga.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;

import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.BookShelfData;

/**
 * 本を管理するデータベースへアクセスするためのデータアクセスオブジェクト。
 */
public class BookDAO {
    /**
     * All methods read and write this one table, so the column names below must match its schema.
     */
    private static final String TABLE_NAME = "book";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_BOOK_ID = "book_id";
    private static final String COLUMN_BOOK_UNIQUE_ID = "book_unique_id";
    private static final String COLUMN_INSERT_DATE = "insert_date";
    private static final String COLUMN_PRODUCT_NAME = "product_name";
    private static final String COLUMN_AUTHOR_NAME = "author_name";
    private static final String COLUMN_PRODUCT_ID = "product_id";
    private static final String COLUMN_GENRE_ID = "genre_id";
    private static final String COLUMN_EXPLANATION = "explanation";
    private static final String COLUMN_THUMBNAIL_PATH = "thumbnail_path";
    private static final String COLUMN_THUMBNAIL_URL = "thumbnail_url";
    private static final String COLUMN_DOWNLOADED = "downloaded";
    private static final String COLUMN_FILEPATH = "filepath";
    private static final String COLUMN_SELLING_PRICE = "selling_price";
    private static final String COLUMN_BONUS_COIN = "bonus_coin";
    private static final String COLUMN_VOLUME = "volume";
    private static final String COLUMN_FIXED_TERM = "fixed_term";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_NEXT_BOOK_JSON = "next_book_json";
    private static final String COLUMN_TARGET_BOOK_SIZE = "target_book_size";
    private static final String COLUMN_SERIES_ID = "series_id";
    private static final String COLUMN_SERIES_NAME = "series_name";
    private static final String COLUMN_SERIES_ROW = "series_row";
    private static final String COLUMN_CONTENT_ID = "content_id";
    /**
     * Projection for every full-row query. fromCursor looks up each column it reads by name in the
     * result, so any column read there must also be listed here. _id and insert_date are selected
     * but not copied into BookShelfData.
     */
    private static final String[] COLUMNS = {
      COLUMN_ID,
      COLUMN_BOOK_ID,
      COLUMN_INSERT_DATE,
      COLUMN_PRODUCT_NAME,
      COLUMN_AUTHOR_NAME,
      COLUMN_PRODUCT_ID,
      COLUMN_GENRE_ID,
      COLUMN_EXPLANATION,
      COLUMN_THUMBNAIL_PATH,
      COLUMN_THUMBNAIL_URL,
      COLUMN_DOWNLOADED,
      COLUMN_FILEPATH,
      COLUMN_SELLING_PRICE,
      COLUMN_BONUS_COIN,
      COLUMN_VOLUME,
      COLUMN_FIXED_TERM,
      COLUMN_NAME,
      COLUMN_NEXT_BOOK_JSON,
      COLUMN_BOOK_UNIQUE_ID,
      COLUMN_TARGET_BOOK_SIZE,
      COLUMN_SERIES_ID,
      COLUMN_SERIES_NAME,
      COLUMN_SERIES_ROW,
      COLUMN_CONTENT_ID
    };
    
    /**
     * Supplied by the caller and never closed here; each method runs directly on it with no
     * transaction of its own.
     */
    private SQLiteDatabase mDB;
    
    public BookDAO(SQLiteDatabase db) {
        mDB = db;
    }
    
    /**
     * intをbooleanに変換する。
     * 
     * @param i 変換するint
     * @return 1ならtrue、1以外ならfalse
     */
    private boolean booleanForInt(int i) {
        // The downloaded column holds the boolean that ContentValues writes as 1 or 0, so only 1
        // maps to true.
        return i == 1;
    }
    
    /**
     * Cursorからデータを取り出し、BookShelfDataを生成して返す。
     * 
     * @param cursor BookShelfDataを作成するCursor
     * @return 変換されたBookShelfData
     */
    private BookShelfData fromCursor(Cursor cursor) {
        
        // Reads whatever row the cursor currently points at, so callers must have moved it onto a
        // valid row first. The BookShelfData id comes from book_id, not from the _id key.
        BookShelfData book = new BookShelfData();
        book.id = cursor.getString(cursor.getColumnIndex(COLUMN_BOOK_ID));
        book.author_name = cursor.getString(cursor.getColumnIndex(COLUMN_AUTHOR_NAME));
        book.bonus_coin = cursor.getInt(cursor.getColumnIndex(COLUMN_BONUS_COIN));
        book.downloaded = booleanForInt(cursor.getInt(cursor.getColumnIndex(COLUMN_DOWNLOADED)));
        book.explanation = cursor.getString(cursor.getColumnIndex(COLUMN_EXPLANATION));
        book.filepath = cursor.getString(cursor.getColumnIndex(COLUMN_FILEPATH));
        book.genre_id = cursor.getString(cursor.getColumnIndex(COLUMN_GENRE_ID));
        book.product_id = cursor.getString(cursor.getColumnIndex(COLUMN_PRODUCT_ID));
        book.product_name = cursor.getString(cursor.getColumnIndex(COLUMN_PRODUCT_NAME));
        book.selling_price = cursor.getInt(cursor.getColumnIndex(COLUMN_SELLING_PRICE));
        book.thumbnail_path = cursor.getString(cursor.getColumnIndex(COLUMN_THUMBNAIL_PATH));
        book.thumbnail_url = cursor.getString(cursor.getColumnIndex(COLUMN_THUMBNAIL_URL));
        book.volume = cursor.getInt(cursor.getColumnIndex(COLUMN_VOLUME));
        book.fixed_term = cursor.getString(cursor.getColumnIndex(COLUMN_FIXED_TERM));
        book.name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
        book.next_book_json = cursor.getString(cursor.getColumnIndex(COLUMN_NEXT_BOOK_JSON));
        book.book_unique_id = cursor.getString(cursor.getColumnIndex(COLUMN_BOOK_UNIQUE_ID));
        // Stays unset until bookDataDownloaded writes it, since insert does not put this column.
        book.target_book_size = cursor.getLong(cursor.getColumnIndex(COLUMN_TARGET_BOOK_SIZE));
        book.series_id = cursor.getString(cursor.getColumnIndex(COLUMN_SERIES_ID));
        book.series_name = cursor.getString(cursor.getColumnIndex(COLUMN_SERIES_NAME));
        book.series_row = cursor.getInt(cursor.getColumnIndex(COLUMN_SERIES_ROW));
        // Set only by updateContentId; insert leaves this column out.
        book.contentId = cursor.getString(cursor.getColumnIndex(COLUMN_CONTENT_ID));
        return book;
    }
    
    /**
     * bookのダウンロード情報更新（ダウンロード完了時）。
     * 
     * @param book_id BookShelfData.idを指定するとbookを更新できる。
     * @param filepath bookのファイルパス
     * @param targetBookSize bookサイズ
     * @param downloaded　bookダウンロード成功したかどうか。成功ならture。
     * @return 変更数が帰る。１以外なら何かおかしい。
     */
    public int bookDataDownloaded(String book_id, String filepath, long targetBookSize, boolean downloaded){
        // Updates every row whose book_id matches, so the returned count is the number of such
        // rows, and 0 means no row had that id.
        ContentValues values = new ContentValues();
        // Stored as 1 or 0, which booleanForInt turns back into the flag when the row is read.
        values.put(COLUMN_DOWNLOADED, downloaded);
        values.put(COLUMN_FILEPATH, filepath);
        values.put(COLUMN_TARGET_BOOK_SIZE, targetBookSize);
        String where = COLUMN_BOOK_ID + " = ?";
        String[] args = {book_id};
        return mDB.update(TABLE_NAME, values, where, args);
    }
    
    /**
     * bookテーブルのレコード全削除。
     * 
     * @return 変更数が帰る。
     */
    public int deleteAll(){
        // A null where clause matches every row, so the whole table is emptied.
        return mDB.delete(TABLE_NAME, null, null);
    }
    
    /**
     * book_idを指定して削除。
     * 
     * @param book_id 削除対象のBookShelfData.id
     * @return 変更数が帰る。１以外なら何かおかしい。
     */
    public int deleteByBookId(String book_id) {
      String where = COLUMN_BOOK_ID + " = ?";
      String[] args = { book_id };
      // Removes every row with that book_id at once, including duplicates.
      return mDB.delete(TABLE_NAME, where, args);
    }
    
    /**
     * product_idを指定して削除。
     * 
     * @param productId 削除対象のBook.product_id
     * @return 変更数が帰る。１以外なら何かおかしい。
     */
    public int deleteByProductId(String productId) {
      String where = COLUMN_PRODUCT_ID + " = ?";
      String[] args = { productId };

      // Removes every row sharing the product_id, that is, all stored volumes of that product in
      // one call.
      return mDB.delete(TABLE_NAME, where, args);
    }
    
    /**
     * bookテーブルのレコード全取得。
     * 
     * @return BookShelfData全レコード。
     */
    public ArrayList<BookShelfData> getAllBooks(){
        // insert writes insert_date for each new row, so DESC puts the most recently added books
        // first.
        String orderBy = COLUMN_INSERT_DATE + " DESC";
        Cursor cursor = mDB.query(TABLE_NAME, COLUMNS, null, null, null, null, orderBy);
        ArrayList<BookShelfData> books = new ArrayList<BookShelfData>();
        
        // moveToNext returns false once it passes the last row, so an empty table gives an empty
        // list. The cursor is closed before returning.
        while (cursor.moveToNext()) {
        	BookShelfData book = fromCursor(cursor);
            books.add(book);
        }
        cursor.close();
        return books;
    }
    
    /**
     * book_idを検索キーとしてbookテーブルのデータを1件取得。
     * 
     * @param book_id 取得したいBookShelfData.id。
     * @return BookShelfData。
     */
    public BookShelfData getBookByBookId(String book_id) {
      BookShelfData book = null;

      String where = COLUMN_BOOK_ID + " = ?";
      String[] args = { book_id };

      Cursor cursor = mDB.query(TABLE_NAME, COLUMNS, where, args, null, null,
          null);
      // If several rows share the book_id, each one overwrites book, so the last row the query
      // yields is returned. With no match the result stays null.
      while (cursor.moveToNext()) {
        book = fromCursor(cursor);
      }
      cursor.close();
      
      return book;
    }
    
    /**
     * book_unique_idを検索キーとしてbookテーブルのデータを1件取得。
     * 
     * @param unique_id 取得したいBookShelfData.book_unique_id。
     * @return BookShelfData。
     */
    public BookShelfData getBookByUniqueId(String unique_id) {
        BookShelfData book = null;
        // A null or empty id skips the query and returns null, so rows without a unique id can
        // never be found this way.
        if (!TextUtils.isEmpty(unique_id)) {
            String where = COLUMN_BOOK_UNIQUE_ID + " = ?";
            String[] args = { unique_id };

            Cursor cursor = mDB.query(TABLE_NAME, COLUMNS, where, args, null, null, null);
            while (cursor.moveToNext()) {
                book = fromCursor(cursor);
            }
            cursor.close();
        }
        return book;
    }
    
    /**
     * book_idを検索キーとしてbookテーブルのデータを取得。
     * 
     * @param book_id 取得したいBookShelfData.id。
     * @return BookShelfDataの一覧。
     */
    public ArrayList<BookShelfData> getBooksByBookId(String book_id){
      String where = COLUMN_BOOK_ID + " = ?";
      String[] args = { book_id };

      Cursor cursor = mDB.query(TABLE_NAME, COLUMNS, where, args, null, null,
          null);
      ArrayList<BookShelfData> books = new ArrayList<BookShelfData>();
      while (cursor.moveToNext()) {
        BookShelfData book = fromCursor(cursor);
        books.add(book);
      }
      cursor.close();
      return books;
    }
    
    /**
     * product_idを検索キーとしてbookテーブルからデータを取得する。
     * 
     * @param productId 取得したいBook.product_id。
     * @return BookShelfDataの一覧。
     */
    public ArrayList<BookShelfData> getBooksByProductId(String productId){
      Cursor cursor;
      // A null id drops the filter and returns every row. In both cases rows come in ascending
      // volume order, because an ORDER BY with no direction sorts ascending.
      if (productId == null) {
        cursor = mDB.query(TABLE_NAME, COLUMNS, null,
            null, null, null,
            COLUMN_VOLUME);
      } else {
        String where = COLUMN_PRODUCT_ID + " = ?";
        String[] args = { productId };
        cursor = mDB.query(TABLE_NAME, COLUMNS, where, args, null, null,
            COLUMN_VOLUME);
      }

      ArrayList<BookShelfData> books = new ArrayList<BookShelfData>();
      while (cursor.moveToNext()) {
        BookShelfData book = fromCursor(cursor);
        books.add(book);
      }
      cursor.close();
      return books;
    }
    
    /**
     * product_idを検索キーとしてbookテーブルからデータを取得する(降順）。
     * 
     * @param productId 取得したいBook.product_id。
     * @return BookShelfDataの一覧。
     */
    public ArrayList<BookShelfData> getBooksByProductIdDescOrder(String productId){
      Cursor cursor;
      // Same as getBooksByProductId, but with the highest volume first.
      if (productId == null) {
        cursor = mDB.query(TABLE_NAME, COLUMNS, null,
            null, null, null,
            COLUMN_VOLUME + " DESC");
      } else {
        String where = COLUMN_PRODUCT_ID + " = ?";
        String[] args = { productId };
        cursor = mDB.query(TABLE_NAME, COLUMNS, where, args, null, null,
            COLUMN_VOLUME + " DESC");
      }

      ArrayList<BookShelfData> books = new ArrayList<BookShelfData>();
      while (cursor.moveToNext()) {
        BookShelfData book = fromCursor(cursor);
        books.add(book);
      }
      cursor.close();
      return books;
    }
    
    /**
     * series_idを検索キーとしてbookテーブルからデータを取得する(降順）。
     * 
     * @param serieseId 取得したいBook.series_id。
     * @return BookShelfDataの一覧。
     */
    public ArrayList<BookShelfData> getBooksBySeriesIdDescOrder(String serieseId){
      Cursor cursor;
      // With no series id, every row is returned ordered by volume alone. With one, series_row is
      // the primary sort key and volume only breaks ties. Example: rows (series_row 2, volume 1)
      // and (series_row 1, volume 5) come back in that order, since 2 beats 1 before volume is
      // compared.
      if (serieseId == null) {
        cursor = mDB.query(TABLE_NAME, COLUMNS, null,
            null, null, null,
            COLUMN_VOLUME + " DESC");
      } else {
        String where = COLUMN_SERIES_ID + " = ?";
        String[] args = { serieseId };
        cursor = mDB.query(TABLE_NAME, COLUMNS, where, args, null, null,
            COLUMN_SERIES_ROW + " DESC, " + COLUMN_VOLUME + " DESC");
      }

      ArrayList<BookShelfData> books = new ArrayList<BookShelfData>();
      while (cursor.moveToNext()) {
        BookShelfData book = fromCursor(cursor);
        books.add(book);
      }
      cursor.close();
      return books;
    }
    
    /**
     * product_idを検索キーとしてbookテーブルからデータを取得する(最新巻を1件のみ取得）。
     * 
     * @param product_id 取得したいBook.product_id。
     * @return BookShelfData。
     */
    public BookShelfData getLatestBookByProductId(String product_id){
      String where = COLUMN_PRODUCT_ID + " = ?";
      String[] args = { product_id };
      // The limit of 1 applied after sorting by volume descending keeps only the highest volume.
      // For stored volumes 1, 3 and 2, the row with volume 3 is returned.
      Cursor cursor = mDB.query(TABLE_NAME, COLUMNS, where, args,
          null, null, COLUMN_VOLUME + " DESC", "1");
      // moveToFirst puts the cursor on that row when one exists. Under the limit getCount is 0 or
      // 1, and 0 leaves the result null.
      cursor.moveToFirst();
      BookShelfData book = null;
      if (cursor.getCount() == 1) {
        book = fromCursor(cursor);
      }
      cursor.close();
      return book;
    }
    
    /**
     * bookを全て取得。戻り値は巻数が降順になっている。
     * 
     * @return BookShelfDataの一覧
     */
    public ArrayList<BookShelfData> getNoDownloadBooks(){
        // Returns every row whatever its downloaded value, with the highest volume first.
        String orderBy = COLUMN_VOLUME + " DESC";
        Cursor cursor = mDB.query(TABLE_NAME, COLUMNS, null, null, null, null, orderBy);
        ArrayList<BookShelfData> books = new ArrayList<BookShelfData>();
        
        while (cursor.moveToNext()) {
        	BookShelfData book = fromCursor(cursor);
            books.add(book);
        }
        cursor.close();
        return books;
    }
    
    /**
     * product_idでbookテーブルからデータを取得する。巻数は降順でデータを取得する。
     * 
     * @param product_id 検索したいproduct_id。
     * @return BookShelfDataの一覧。
     */
    public ArrayList<BookShelfData> getNoDownloadBooksByProductId(String product_id){
      String where = COLUMN_PRODUCT_ID + " = ?";
      String[] args = { product_id };
      // Filters on product_id alone, with no condition on downloaded.
      Cursor cursor = mDB.query(TABLE_NAME, COLUMNS, where, args,
          null, null, COLUMN_VOLUME + " DESC");

      ArrayList<BookShelfData> books = new ArrayList<BookShelfData>();
      while (cursor.moveToNext()) {
        BookShelfData book = fromCursor(cursor);
        books.add(book);
      }
      cursor.close();
      return books;
    }
    
    /**
     * Reports whether at least one row of the given series still has downloaded = 0, or of the
     * given product when seriesId is null. seriesId takes priority when both are given. With both
     * null, no query runs and the answer is false. The limit of 1 makes getCount 0 or 1, so a
     * single pending volume is enough for true.
     */
    public boolean hasDownloadingBooks(String seriesId, String product_id){
      Cursor cursor = null;
      if (seriesId != null) {
        String where = COLUMN_SERIES_ID + " = ? AND " + COLUMN_DOWNLOADED + "= 0";
        String[] args = { seriesId };
        cursor = mDB.query(TABLE_NAME, COLUMNS, where, args,
            null, null, COLUMN_VOLUME + " DESC", "1");
      } else if (product_id != null){
        String where = COLUMN_PRODUCT_ID + " = ? AND " + COLUMN_DOWNLOADED + "= 0";
        String[] args = { product_id };
        cursor = mDB.query(TABLE_NAME, COLUMNS, where, args,
            null, null, COLUMN_VOLUME + " DESC", "1");
      }

      if (cursor == null) {
        return false;
      }
      cursor.moveToFirst();
      boolean result = false;
      if (cursor.getCount() == 1) {
        result = true;
      }
      cursor.close();
      return result;
    }
    
    /**
     * データベースへデータを登録する。
     * 
     * @param book 登録する巻情報。
     * @return 成功時にインサートされた新しい行のIDが返る。失敗時は -1 が変える。
     */
    public long insert (Book book){
        ContentValues values = new ContentValues();
        values.put(COLUMN_BOOK_ID, book.id);
        // Stored as the string form of the current epoch milliseconds. getAllBooks sorts on this
        // column to list the newest first.
        values.put(COLUMN_INSERT_DATE, String.valueOf(new Date().getTime()));
        values.put(COLUMN_PRODUCT_NAME, book.productName);
        values.put(COLUMN_AUTHOR_NAME, book.authorName);
        values.put(COLUMN_PRODUCT_ID, book.productId);
        values.put(COLUMN_GENRE_ID, book.genreId);
        values.put(COLUMN_EXPLANATION, book.explanation);
        values.put(COLUMN_THUMBNAIL_URL, book.thumbnail);
        // A new row counts as not downloaded until bookDataDownloaded sets the flag.
        values.put(COLUMN_DOWNLOADED, 0); // ここには0固定で良い
        values.put(COLUMN_SELLING_PRICE, book.sellingPrice);
        values.put(COLUMN_BONUS_COIN, book.bonusCoin);
        values.put(COLUMN_VOLUME, book.volume);
        values.put(COLUMN_FIXED_TERM, book.fixed_term);
        values.put(COLUMN_NAME, book.name);
        // The next-book data is kept as a single JSON string built by BookShelfData, and
        // fromCursor reads it back raw into next_book_json.
        String json = BookShelfData.getNextBookJsonString(book.nextBook);
        values.put(COLUMN_NEXT_BOOK_JSON, json);
        values.put(COLUMN_BOOK_UNIQUE_ID, book.book_unique_id);
        values.put(COLUMN_SERIES_ID, book.series_id);
        values.put(COLUMN_SERIES_NAME, book.series_name);
        values.put(COLUMN_SERIES_ROW, book.series_row);
        
        // filepath, thumbnail_path, target_book_size and content_id are left out here. They are
        // filled later by bookDataDownloaded, thumbnailFileDownloaded and updateContentId. The row
        // is added whether or not its book_id is already present, which is why lookups by book_id
        // can meet several rows.
        return mDB.insert(TABLE_NAME, null, values);
    }
    
    /**
     * 指定した本がデータベースに存在するかを調べる。
     * 
     * @param book_id チェックしたい本のID。
     * @return trueなら存在する。
     */
    public boolean isExistByBookId(String book_id){
        String where = COLUMN_BOOK_ID + " = ?";
        String[] args = {book_id};
        // Only _id is selected because only the presence of a row matters; any match sets exist to
        // true.
        Cursor cursor = mDB.query(TABLE_NAME, new String[] {COLUMN_ID}, where, args, null, null, null);
        
        boolean exist = false;
        while(cursor.moveToNext()) exist = true;
        cursor.close();
        return exist;
    }
    
    /**
     * 指定した本がデータベースに存在するかを調べる。本のユニークIDで。
     * 
     * @param unique_id チェックしたい本のユニークID。
     * @return trueなら存在する。
     */
    public boolean isExistByUniqueId(String unique_id) {
      boolean exist = false;
      // A null or empty unique id returns false without querying.
      if (!TextUtils.isEmpty(unique_id)) {
        String where = COLUMN_BOOK_UNIQUE_ID + " = ?";
        String[] args = { unique_id };
        Cursor cursor = mDB.query(TABLE_NAME, new String[] {COLUMN_ID}, where, args, null, null, null);
        while(cursor.moveToNext()) exist = true;
        cursor.close();
      }
      
      return exist;
    }
    
    public boolean isSeriesExist(String seriesId, String product_id) {
        Cursor cursor;
        // A non-null seriesId is matched first; otherwise product_id is matched. The result is
        // true if any row matches.
        if (seriesId != null) {
          String where = COLUMN_SERIES_ID + " = ?";
          String[] args = { seriesId };
          cursor = mDB.query(TABLE_NAME, new String[] {COLUMN_ID}, where, args, null, null, null);
        } else {
          String where = COLUMN_PRODUCT_ID + " = ?";
          String[] args = { product_id };
          cursor = mDB.query(TABLE_NAME, new String[] {COLUMN_ID}, where, args, null, null, null);
        }
        
        boolean exist = false;
        while(cursor.moveToNext()) exist = true;
        cursor.close();
        return exist;
    }
    
    /**
     * サムネイル画像がダウンロードされたときにDB更新。
     * 
     * @param book_id サムネイルをDBへ更新を行う対象のbook_id
     * @param thumbnail_path サムネイルのファイルパス。
     * @return 変更数が帰る。１以外なら何かおかしい。
     */
    public int thumbnailFileDownloaded(String book_id, String thumbnail_path){
      ContentValues values = new ContentValues();
      values.put(COLUMN_THUMBNAIL_PATH, thumbnail_path);
      String where = COLUMN_BOOK_ID + " = ?";
      String[] args = {book_id};
      // Only thumbnail_path changes, and every row sharing the book_id gets the same path.
      return mDB.update(TABLE_NAME, values, where, args);
    }
    
    public int updateBookUniqueIdAndNextBookJson(Book book) {
      // A null book changes nothing and reports 0 rows.
      if (book == null) {
        return 0;
      }
      ContentValues values = new ContentValues();
      // The unique id is always written, even when it is null. next_book_json keeps its stored
      // value when nextBook is null.
      values.put(COLUMN_BOOK_UNIQUE_ID, book.book_unique_id);
      if (book.nextBook != null) {
        values.put(COLUMN_NEXT_BOOK_JSON, BookShelfData.getNextBookJsonString(book.nextBook));        
      }
      String where = COLUMN_BOOK_ID + " = ?";
      String[] args = { book.id };
      return mDB.update(TABLE_NAME, values, where, args);
    }
    
    public int updateContentId(String bookId, String contentId) {
      // Both ids must be non-empty; otherwise no update runs and 0 is returned.
      if (TextUtils.isEmpty(bookId)) {
        return 0;
      }
      if (TextUtils.isEmpty(contentId)) {
        return 0;
      }
      ContentValues values = new ContentValues();
      values.put(COLUMN_CONTENT_ID, contentId);
      String where = COLUMN_BOOK_ID + " = ?";
      String[] args = { bookId };
      return mDB.update(TABLE_NAME, values, where, args);
    }
    
    /**
     * Unlike the other updates, this one matches rows by book_unique_id rather than book_id. An
     * empty unique id means no update and a result of 0.
     */
    public int updateNextBookJson(Book book) {
      ContentValues values = new ContentValues();
      values.put(COLUMN_NEXT_BOOK_JSON, BookShelfData.getNextBookJsonString(book.nextBook));
      int result = 0;
      if (!TextUtils.isEmpty(book.book_unique_id)) {
        String where = COLUMN_BOOK_UNIQUE_ID + " = ?";
        String[] args = { book.book_unique_id };
        result = mDB.update(TABLE_NAME, values, where, args);
      }
      return result;
    }
    
    /**
     * Writes series_id, series_name and series_row into every row with the book's id. A null book
     * returns 0 without touching the table.
     */
    public int updateSeriesInfoJson(Book book) {
      if (book == null) {
        return 0;
      }
      ContentValues values = new ContentValues();
      values.put(COLUMN_SERIES_ID, book.series_id);
      values.put(COLUMN_SERIES_NAME, book.series_name);
      values.put(COLUMN_SERIES_ROW, book.series_row);
      String where = COLUMN_BOOK_ID + " = ?";
      String[] args = { book.id };
      return mDB.update(TABLE_NAME, values, where, args);
    }
}
