/*
 * Keeps the manga shelf: book rows live in SQLite, reached through a fresh BookDAO on the shared
 * helper, and two display orders live in the default SharedPreferences as comma-joined keys.
 * BOOK_LIST_ORDER holds book ids. SERIES_LIST_ORDER holds series ids or product ids. Adding a book
 * inserts its row, puts it at the front of both orders, moves older rows of the same products into
 * their series and starts the thumbnail download. Deleting removes files, order keys, rows and DRM
 * info. The ordered readers match saved keys against the database rows, and they fall back to
 * database order when the saved order is missing or its size does not fit.
 */
package jp.quatenex.linemanga.android.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.BookSeriesInfo;
import jp.quatenex.linemanga.android.data.BookShelfData;
import jp.quatenex.linemanga.android.data.BookShelfSeriesData;
import jp.quatenex.linemanga.android.db.BookShelfDBHelper;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.utils.ImageDownloader;
import jp.quatenex.linemanga.android.viewer.BaseViewerActivity;
import jp.quatenex.linemanga.android.viewer.util.DrmUtils;

/**
 * 本棚の操作をまとめたクラス
 */
public class BookShelf {

	/** 単巻の表示順序の保存用 */
	public static final String BOOK_LIST_ORDER = "BookListOrder";

	/** シリーズの表示順序の保存用 */
	public static final String SERIES_LIST_ORDER = "BookSeriesListOrder";

	/**
	 * Used to reach the default SharedPreferences that hold both orders and to get the
	 * ImageDownloader; the database helper is taken from the constructor argument.
	 */
	Context mContext;

	/**
	 * Singleton helper from getInstance; each database method opens its readable or writable
	 * database from it and wraps that database in a new BookDAO.
	 */
	BookShelfDBHelper mMangaDB;

	/** 本の削除処理の排他用 Lock */
	private final static Object LOCK_DELETE_BOOK = new Object();

	public BookShelf(Context context) {
		this.mContext = context;
		mMangaDB = BookShelfDBHelper.getInstance(context);
	}

	/**
	 * すべての本棚内のマンガを削除
	 */
	private void deleteALLMangaTable() {
		// Clears the rows only; deleteALLBook removes the files and the saved orders around this
		// call.
		SQLiteDatabase db = mMangaDB.getWritableDatabase();
		BookDAO dao = new BookDAO(db);
		dao.deleteAll();
	}

	/**
	 * 表示順序にマンガを追加
	 * 
	 * @param bookData
	 */
	private void addOrder(Book bookData) {
		// Both orders are newest-first; e.g. books "5,3" and series "P1,P2", plus book 7 of
		// product P2, become "7,5,3" and "P2,P1".
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		String sBooks = pref.getString(BOOK_LIST_ORDER, "");
		SharedPreferences.Editor editor = pref.edit();

		if (!sBooks.equals("")) {
			// The book id is prepended with no duplicate check; addBook only gets here for an id
			// that is not yet stored.
			sBooks = bookData.id + "," + sBooks;
		} else {
			sBooks = bookData.id;
		}
		String sSeries = pref.getString(SERIES_LIST_ORDER,	"");

		if (!sSeries.equals("")) {
			final String[] seriesArray = sSeries.split(",");
			final LinkedList<String> series = new LinkedList<String>(Arrays.asList(seriesArray));
			// The existing key is removed first, so the product moves to the front instead of
			// being listed twice.
			if (series.contains(bookData.productId)) {
				series.remove(bookData.productId);
			}
			series.addFirst(bookData.productId);
			sSeries = TextUtils.join(",", series);
		} else {
			sSeries = bookData.productId;
		}

		editor.putString(BOOK_LIST_ORDER, sBooks);
		editor.putString(SERIES_LIST_ORDER, sSeries);
		// commit() writes both keys together and synchronously, so a read right after this sees
		// the new orders.
		editor.commit();
	}

	/**
	 * 本棚に単巻を追加
	 * 
	 * 指定のbookを本棚に追加し、サムネイル画像のダウンロードを行う。 すでに本棚に同じbookがあった場合は追加しない
	 * 
	 * @param book
	 * @return 追加結果
	 */
	public boolean addBook(Book book) {
		// Starts true, so an id already on the shelf returns true without inserting anything.
		boolean isSucceeded = true;
		if (!isBookExistByBookId(book.id)) { // 内部で opendatabase
			SQLiteDatabase db = mMangaDB.getWritableDatabase();
			BookDAO dao = new BookDAO(db);
			db.beginTransaction();
			try {
				// DBに追加
				long res = dao.insert(book);
				// A negative insert result counts as failure, but the transaction is still marked
				// successful below.
				if (res < 0) {
					isSucceeded = false;
				}
				if (res < 0) {
					isSucceeded = false;
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				// An exception skips setTransactionSuccessful, so endTransaction rolls the insert
				// back and the steps below are skipped.
				isSucceeded = false;
				if (AppConfig.DEBUG) {
					e.printStackTrace();
				}
			} finally {
				db.endTransaction();
			}
			if (isSucceeded) {
				// Runs only after a successful insert: update the orders, re-read the stored row
				// so the downloader gets shelf data, migrate older rows of the same products, then
				// download the thumbnail.
				addOrder(book);
				BookShelfData bookShelfData = getBookByBookId(book.id);

				// 旧商品をシリーズ対応へ移行
				updateSeriesInfoForOldProduct(book.products);

				ImageDownloader.getInstance(mContext).download(bookShelfData);
			}
		}

		return isSucceeded;
	}

	/**
	 * シリーズ情報のない旧商品の本にシリーズ情報を設定する
	 * @param products DBに格納するための BookSeriesInfo
	 */
	private void updateSeriesInfoForOldProduct(List<BookSeriesInfo> products) {
		// A null or empty product list means there is nothing to migrate.
		if (products == null || products.size() == 0) {
			return;
		}

		// The lookup only needs a readable database; the writes go through updateSeriesInfo, which
		// opens a writable one and applies them in one transaction.
		final SQLiteDatabase database = mMangaDB.getReadableDatabase();
		final BookDAO dao = new BookDAO(database);

		List<Book> updateTargets = new ArrayList<Book>();

		for (BookSeriesInfo product : products) {
			List<BookShelfData> datas = dao.getBooksByProductId(product.id);
			for (BookShelfData data : datas) {
				Book book = new Book();
				book.setFromBookShelfData(data);
				// Only rows without a series id are changed; each takes the product's series_id
				// and series_row, and rows that already have a series keep theirs.
				if (data.series_id == null) {
					book.series_id = product.series_id;
					book.series_row = product.series_row;
					updateTargets.add(book);
				}
			}
		}

		if (updateTargets.size() != 0) {
			updateSeriesInfo(updateTargets);
		}
	}

	/**
	 * 本棚のマンガの表示順序を変更
	 * 
	 * @param bookprShelfData
	 * @return 変更後の単巻の順序
	 */
	public HashMap<String, Integer> changeBookOrder(ArrayList<BookShelfData> bookprShelfData) {
		String order = "";
		HashMap<String, Integer> orderId = new HashMap<String, Integer>();
		// Position i becomes index i; e.g. [x, y] saves "x,y" and returns {x=0, y=1}, and an empty
		// list saves an empty order.
		for (int i = 0; i < bookprShelfData.size(); i++) {
			order += bookprShelfData.get(i).id;
			orderId.put(bookprShelfData.get(i).id, i);
			if (i != bookprShelfData.size() - 1) {
				order += ",";
			}
		}
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(BOOK_LIST_ORDER, order);
		editor.commit();

		return orderId;
	}

	/**
	 * シリーズの表示順序の変更
	 * 
	 * @param bookShelfSeriesDatas
	 * @return 変更後のシリーズの順序
	 */
	public HashMap<String, Integer> changeSeriesOrder(ArrayList<BookShelfSeriesData> bookShelfSeriesDatas) {
		String order = "";
		HashMap<String, Integer> orderId = new HashMap<String, Integer>();
		for (int i = 0; i < bookShelfSeriesDatas.size(); i++) {
			// The key is the series id, or the product id for a book outside any series, which is
			// the pair getBookShelfSeriesData matches against.
			if (bookShelfSeriesDatas.get(i).series_id != null) {
				order += bookShelfSeriesDatas.get(i).series_id;
				orderId.put(bookShelfSeriesDatas.get(i).series_id, i);
			} else {
				order += bookShelfSeriesDatas.get(i).product_id;
				orderId.put(bookShelfSeriesDatas.get(i).product_id, i);
			}

			if (i != bookShelfSeriesDatas.size() - 1) {
				order += ",";
			}
		}
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(SERIES_LIST_ORDER, order);
		editor.commit();

		return orderId;
	}

	/**
	 * 本棚に登録されているファイル・画像をすべて削除し、DBのなかも消す
	 */
	public void deleteALLBook() {
		// Paths come from the rows, so the files go before the table is cleared; when getBooks
		// returns null, nothing is deleted and the saved orders stay as they are.
		ArrayList<BookShelfData> bookShelfDatas = getBooks(null);
		if (bookShelfDatas != null) {
			for (int i = 0; i < bookShelfDatas.size(); i++) {
				if (!TextUtils.isEmpty(bookShelfDatas.get(i).filepath)) {
					File file = new File(bookShelfDatas.get(i).filepath);
					if (file.exists()) {
						file.delete();
					}
				}
				if (!TextUtils.isEmpty(bookShelfDatas.get(i).thumbnail_path)) {
					File file = new File(bookShelfDatas.get(i).thumbnail_path);
					if (file.exists()) {
						file.delete();
					}
				}
			}
			deleteALLMangaTable();

			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
			SharedPreferences.Editor editor = pref.edit();
			// Empty orders make the ordered readers fall back to database order.
			editor.putString(BOOK_LIST_ORDER, "");
			editor.putString(SERIES_LIST_ORDER, "");
			editor.commit();
		}
	}

	/**
	 * 指定の単巻の情報を削除する
	 * 
	 * @param book
	 */
	public void deleteBook(BookShelfData book) {
		if (book == null) {
			return;
		}
		// The lock is static, so deleteBook calls from any BookShelf instance run one at a time;
		// deleteSeries and deleteALLBook do not take it.
		synchronized (LOCK_DELETE_BOOK) {
			// Fetched before anything is removed, so its size still counts this book.
			ArrayList<BookShelfData> booksInSeries = getBooks(book.product_id);
			BookShelfData bookShelfData = getBookByBookId(book.id);
			if (bookShelfData != null) {
				deleteOrder(bookShelfData.id);

				if (!TextUtils.isEmpty(bookShelfData.filepath)) {
					File file = new File(bookShelfData.filepath);
					if (file.exists()) {
						file.delete();
					}
				}
				if (!TextUtils.isEmpty(bookShelfData.thumbnail_path)) {
					File file = new File(bookShelfData.thumbnail_path);
					if (file.exists()) {
						file.delete();
					}
				}

				// A count of 1 means this is the last book of its series (or of its product when
				// it has no series), so that key leaves the series order; the count must be taken
				// before deleteBookFromDbById removes the row.
				if (bookShelfData.series_id != null ? getBooksBySeriesId(bookShelfData.series_id).size() == 1 : booksInSeries.size() == 1) {
					deleteSeriesOrder(bookShelfData.series_id != null ? bookShelfData.series_id : bookShelfData.product_id);
				}

				// The row and the DRM info go last, after the files and order keys have been
				// handled.
				deleteBookFromDbById(bookShelfData.id);
				DrmUtils.deleteDrmInfo(bookShelfData.id);
			}
		}
	}

	/**
	 * シリーズを削除する
	 * @param bookShelfSeriesData
	 */
	public void deleteSeries(BookShelfSeriesData bookShelfSeriesData) {

		ArrayList<BookShelfData> books;
		// The books and the order key are chosen by series id when there is one, else by product
		// id, the same keys changeSeriesOrder saves.
		if (bookShelfSeriesData.series_id != null) {
			books = getBooksBySeriesId(bookShelfSeriesData.series_id);
			deleteSeriesOrder(bookShelfSeriesData.series_id);
		} else { // シリーズに属さない場合は product_id で取得
			books = getBooks(bookShelfSeriesData.product_id);
			deleteSeriesOrder(bookShelfSeriesData.product_id);
		}
		for (int i = 0; i < books.size(); i++) {
			// ダウンロードがすんでいる場合はファイルをけす
			if (books.get(i).downloaded && !TextUtils.isEmpty(books.get(i).filepath)) {
				File file = new File(books.get(i).filepath);
				file.delete();
			}
			if (!TextUtils.isEmpty(books.get(i).thumbnail_path)) {
				File file = new File(books.get(i).thumbnail_path);
				if (file.exists()) {
					file.delete();
				}
			}
			deleteOrder(books.get(i).id);
			deleteBookFromDbById(books.get(i).id);
			DrmUtils.deleteDrmInfo(books.get(i).id);
		}
	}

	/**
	 * シリーズの表示順序からシリーズを削除して表示順序を保存
	 * 
	 * @param series_id
	 */
	public void deleteSeriesOrder(String series_id) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		String sSeries = pref.getString(SERIES_LIST_ORDER, "");
		SharedPreferences.Editor editor = pref.edit();

		String sNewSeries = "";
		// シリーズの表示順序を削除
		if (!sSeries.equals("")) {
			String[] array = sSeries.split(",");
			for (int i = 0; i < array.length; i++) {
				if (!array[i].equals(series_id)) {
					sNewSeries += array[i];
					if (i != array.length - 1) {
						sNewSeries += ",";
					}
				}
			}
		}
		editor.putString(SERIES_LIST_ORDER, sNewSeries);
		editor.commit();
	}

	/**
	 * 本棚の単巻の表示順序から単巻を削除して表示順序を保存
	 * 
	 * @param id id(uniq)
	 */
	private void deleteOrder(String id) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		String sOrder = pref.getString(BOOK_LIST_ORDER, "");
		SharedPreferences.Editor editor = pref.edit();

		String sNewOrder = "";
		// 表示順序を削除
		if (!sOrder.equals("")) {
			String[] array = sOrder.split(",");
			for (int i = 0; i < array.length; i++) {
				if (!array[i].equals(id)) {
					sNewOrder += array[i];
					if (i != array.length - 1) {
						sNewOrder += ",";
					}
				}
			}
		}
		editor.putString(BOOK_LIST_ORDER, sNewOrder);
		editor.commit();
	}

	/**
	 * 本棚にある単巻の数を取得
	 * 
	 * @return 本棚にある単巻の数
	 */
	public int getBookCount() {
		// Counts by loading every row; a null or empty list gives 0.
		SQLiteDatabase db = mMangaDB.getReadableDatabase();
		BookDAO dao = new BookDAO(db);
		ArrayList<BookShelfData> mangas = dao.getAllBooks();
		if (mangas == null || mangas.size() == 0) {
			return 0;
		}
		return mangas.size();
	}

	/**
	 * 本棚にあるBookのuniq_idから、BookShelfDataを取得
	 * 
	 * @return 本棚にある単巻のBookShelfData
	 */
	public BookShelfData getBookByUniqueId(String book_unique_id) {
		SQLiteDatabase db = mMangaDB.getReadableDatabase();
		BookDAO dao = new BookDAO(db);
		return dao.getBookByUniqueId(book_unique_id);

	}

	/**
	 * 本棚にあるBookのidからBookShelfDataを取得
	 * 
	 * @param productId productId
	 * @return 本棚にある単巻のBookShelfData
	 */
	public BookShelfData getBookByBookId(String productId) {
		SQLiteDatabase db = mMangaDB.getReadableDatabase();
		BookDAO dao = new BookDAO(db);
		return dao.getBookByBookId(productId);

	}

	/**
	 * 本棚に存在する単巻のidと表示順序のハッシュmapを返す
	 * 
	 * @return 表示順序
	 */
	public HashMap<String, Integer> getBookOrderHash() {
		// Position i takes the i-th saved id; saved ids no longer on the shelf are skipped. With no
		// saved order, or one whose length differs from the book count, database order is used.
		// Returns null when the shelf is empty.
		ArrayList<BookShelfData> bookShelfDatas = getBooks(null);
		ArrayList<BookShelfData> newBookShelfDatas = new ArrayList<BookShelfData>();
		String sBookOrder = getBookOrder();
		String[] array = sBookOrder.split(",");

		HashMap<String, Integer> orderId = null;
		if (bookShelfDatas != null) {
			orderId = new HashMap<String, Integer>();
			for (int i = 0; i < bookShelfDatas.size(); i++) {
				// The condition does not depend on i, so one branch holds for the whole loop.
				if (sBookOrder.equals("") || array.length != bookShelfDatas.size()) {
					newBookShelfDatas.add(bookShelfDatas.get(i));
					orderId.put(bookShelfDatas.get(i).id, i);
				} else {
					newBookShelfDatas.add(getBookShelfData(array[i], bookShelfDatas));
					if (newBookShelfDatas.get(i) != null) {
						orderId.put(newBookShelfDatas.get(i).id, i);
					}
				}
			}
		}
		return orderId;
	}

	/**
	 * 本棚に存在する単巻を保存済みの表示順序に従って取得
	 * 
	 * @return 表示順序に並べたbooks
	 */
	public ArrayList<BookShelfData> getBookShelfDataByOrder() {
		// The saved order is used only when it has exactly as many ids as the shelf has books;
		// e.g. shelf [a,b,c] with "c,a,b" gives [c,a,b], and with "a,b" gives [a,b,c]. A saved id
		// with no book becomes a null element, and an empty shelf returns null.
		ArrayList<BookShelfData> bookShelfDatas = getBooks(null);
		ArrayList<BookShelfData> newBookShelfDatas = new ArrayList<BookShelfData>();
		String sBookOrder = getBookOrder();
		String[] array = sBookOrder.split(",");

		if (bookShelfDatas != null) {
			for (int i = 0; i < bookShelfDatas.size(); i++) {
				if (sBookOrder.equals("") || array.length != bookShelfDatas.size()) {
					newBookShelfDatas.add(bookShelfDatas.get(i));
				} else {
					newBookShelfDatas.add(getBookShelfData(array[i], bookShelfDatas));
				}
			}
		} else {
			newBookShelfDatas = null;
		}
		return newBookShelfDatas;
	}

	/**
	 * 本棚内の単巻の表示順序を取得
	 * 
	 * @return 表示順序
	 */
	private String getBookOrder() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		return pref.getString(BOOK_LIST_ORDER, "");
	}

	/**
	 * BookShelfDataの入ったArrayListからidが一致する要素のBookShelfDataを返す。
	 * 
	 * @param id id(uniq)
	 * @param bookShelfDatas BookShelfDataのArrayList
	 * @return bookShelfDatasからidに一致するbookShelfDataを返す。bookShelfDatasにid
	 *         に一致する要素がないときはnull
	 */
	private BookShelfData getBookShelfData(String id, ArrayList<BookShelfData> bookShelfDatas) {
		// Linear scan; the first book with an equal id is returned.
		for (int i = 0; i < bookShelfDatas.size(); i++) {
			if (bookShelfDatas.get(i).id.equals(id)) {
				return bookShelfDatas.get(i);
			}
		}
		return null;
	}

	/**
	 * 保存済みの順序に従い、BookShelfSeriesDataの入ったArrayListを渡す。
	 * 
	 * @return BookShelfSeriesDataのArrayList。null の場合もあり。
	 */
	public ArrayList<BookShelfSeriesData> getSeriesGroupedSeriesShelfDataByOrder() {
		// With a saved order, only entries whose key appears in it are returned, in saved order;
		// with no saved order, the grouped list is returned as it is.
		ArrayList<BookShelfSeriesData> bookShelfSeriesDatas = getAllSeriesesGroupBySeriesId();
		if (bookShelfSeriesDatas == null) {
			return null;
		}
		ArrayList<BookShelfSeriesData> newList = new ArrayList<BookShelfSeriesData>();
		String sSeriesOrder = getSeriesOrder();

		if (!sSeriesOrder.equals("")) {
			final String[] array = sSeriesOrder.split(",");
			for (int i = 0; i < array.length; i++) {
				BookShelfSeriesData seriesData = getBookShelfSeriesData(array[i], bookShelfSeriesDatas);
				// The contains check skips a second hit on the same entry, e.g. when the saved
				// order holds both its series id and its product id.
				if (seriesData != null && !newList.contains(seriesData)) {
					newList.add(seriesData);
				}
			}
		} else {
			return bookShelfSeriesDatas;
		}

		return newList;
	}

	/**
	 * BookShelfSeriesDataの入ったArrayListからseries_idまたはproduct_idが一致する要素のBookShelfSeriesDataを返す。
	 * 
	 * @param id series_id または product_id
	 * @param bookShelfSeriesDatas BookShelfSeriesDataのArrayList
	 * @return bookShelfSeriesDatasからidに一致するBookShelfSeriesData。bookShelfSeriesDatasに
	 *         idに一致する要素がないときはnull
	 */
	private BookShelfSeriesData getBookShelfSeriesData(String id, ArrayList<BookShelfSeriesData> bookShelfSeriesDatas) {
		for (int i = 0; i < bookShelfSeriesDatas.size(); i++) {
			// Either key matches, so the product ids added by addOrder and the series ids saved by
			// changeSeriesOrder both find their entry.
			if (id.equals(bookShelfSeriesDatas.get(i).series_id) || id.equals(bookShelfSeriesDatas.get(i).product_id)) {
				return bookShelfSeriesDatas.get(i);
			}
		}
		return null;
	}

	private String getSeriesOrder() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		return pref.getString(SERIES_LIST_ORDER, "");
	}

	/**
	 * product_idに一致するbookDataをdbから取得する
	 * 
	 * @return bookDataのarraylist。該当がなければnull
	 */
	public ArrayList<BookShelfData> getBooks(String product_id) {
		// An empty DAO result becomes null, so callers test for null and not for size;
		// getBooksBySeriesId and getBooksOrderByVolume do the same.
		SQLiteDatabase db = mMangaDB.getReadableDatabase();
		BookDAO dao = new BookDAO(db);
		ArrayList<BookShelfData> bookDatas = dao.getBooksByProductId(product_id);
		if (bookDatas.size() == 0) {
			bookDatas = null;
		}
		return bookDatas;
	}

	/**
	 * シリーズに属する本を取得
	 * @return bookDataのarraylist。該当がなければnull
	 */
	public ArrayList<BookShelfData> getBooksBySeriesId(String series_id) {
		SQLiteDatabase db = mMangaDB.getReadableDatabase();
		BookDAO dao = new BookDAO(db);
		ArrayList<BookShelfData> bookDatas = dao.getBooksBySeriesIdDescOrder(series_id);
		if (bookDatas.size() == 0) {
			bookDatas = null;
		}
		return bookDatas;
	}

	/**
	 * product_idに一致する本を巻の降順で取得
	 * @return bookDataのarraylist。該当がなければnull
	 */
	public ArrayList<BookShelfData> getBooksOrderByVolume(String product_id) {
		SQLiteDatabase db = mMangaDB.getReadableDatabase();
		BookDAO dao = new BookDAO(db);
		ArrayList<BookShelfData> bookDatas = dao.getBooksByProductIdDescOrder(product_id);
		if (bookDatas.size() == 0) {
			bookDatas = null;
		}
		return bookDatas;
	}

	/**
	 * product_idに一致する最新の本を取得
	 */
	public BookShelfData getLatestBook(String product_id) {
		SQLiteDatabase db = mMangaDB.getReadableDatabase();
		BookDAO dao = new BookDAO(db);
		return dao.getLatestBookByProductId(product_id);
	}


	/**
	 * すべてのbookDataをdbから取得し、シリーズごとにまとめたArrayListを返す
	 * 
	 * @return BookShelfSeriesDataのArrayList。本がなければnull
	 */
	public ArrayList<BookShelfSeriesData> getAllSeriesesGroupBySeriesId() {
		// This dao is used only to set the download flags at the end.
		SQLiteDatabase db = mMangaDB.getReadableDatabase();
		BookDAO dao = new BookDAO(db);

		ArrayList<BookShelfData> books = getBooks(null);
		if (books == null) {
			return null;
		}

		// シリーズごとに series_row が最大の単巻を抽出
		Map<String, BookShelfSeriesData> seriesHashMap = new HashMap<String, BookShelfSeriesData>();
		// Keeps, for each series id, the book with the highest series_row; e.g. rows 1, 3, 2 keep
		// row 3, and on a tie the first one read stays.
		for (BookShelfData bookShelfData : books) {
			BookShelfSeriesData tmpData = BookShelfSeriesData.fromBookShelfData(bookShelfData);
			if (tmpData.series_id != null) { // シリーズに属する場合のみ
				if (seriesHashMap.containsKey(tmpData.series_id)) {
					if (tmpData.series_row > seriesHashMap.get(tmpData.series_id).series_row) {
						seriesHashMap.put(tmpData.series_id, tmpData);
					}
				} else {
					seriesHashMap.put(tmpData.series_id, tmpData);
				}
			}
		}

		// シリーズに属さない単巻の抽出
		ArrayList<BookShelfSeriesData> seriesData = new ArrayList<BookShelfSeriesData>();
		// Each book without a series gets its own entry, listed before the series entries, which
		// follow in HashMap order.
		for (BookShelfData bookShelfData : books) {
			BookShelfSeriesData tmpData = BookShelfSeriesData.fromBookShelfData(bookShelfData);
			if (tmpData.series_id == null) { // シリーズに属さない単巻のみ
				seriesData.add(tmpData);
			}
		}

		// シリーズに属する有効直近単巻の抽出
		for (BookShelfSeriesData tmp : seriesHashMap.values()) {
			seriesData.add(tmp);
		}

		// ダウンロード中の本があるかどうかチェック
		for (int i = 0; i < seriesData.size(); i++) {
			// Each entry's flag is looked up by its series id and product id.
			seriesData.get(i).hasdownloadBook = dao.hasDownloadingBooks(seriesData.get(i).series_id, seriesData.get(i).product_id);
		}

		return seriesData.size() == 0 ? null : seriesData;
	}

	/**
	 * ダウンロードしたファイルの情報を更新
	 * 
	 * @param bookData
	 *            book情報
	 * @param filepath
	 *            ファイルpath
	 * @param timestamp
	 *            タイムスタンプ
	 * @param isDownloaded
	 *            ダウンロードしたかどうか
	 */
	public void fileUpdate(Book bookData, String filepath, long timestamp, boolean isDownloaded) {
		SQLiteDatabase db = mMangaDB.getWritableDatabase();
		BookDAO dao = new BookDAO(db);
		// An exception is printed only in debug builds and is not rethrown;
		// setTransactionSuccessful is skipped, so the update rolls back without telling the
		// caller.
		db.beginTransaction();
		try {
			dao.bookDataDownloaded(bookData.id, filepath, timestamp, isDownloaded);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			if (AppConfig.DEBUG) {
				e.printStackTrace();
			}
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * サムネイル画像のパスを更新
	 * 
	 * @param bookData
	 *            book情報
	 * @param localPath
	 *            ローカルのpath
	 */
	public void imageUpdate(Book bookData, String localPath) {
		SQLiteDatabase db = mMangaDB.getWritableDatabase();
		BookDAO dao = new BookDAO(db);
		// Same commit-or-roll-back handling as fileUpdate.
		db.beginTransaction();
		try {
			dao.thumbnailFileDownloaded(bookData.id, localPath);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			if (AppConfig.DEBUG) {
				e.printStackTrace();
			}
		} finally {
			db.endTransaction();
		}
	}


	public boolean isSeriesExist(String series_id, String product_id) {
		SQLiteDatabase db = mMangaDB.getReadableDatabase();
		BookDAO dao = new BookDAO(db);
		return dao.isSeriesExist(series_id, product_id);
	}

	/**
	 * Removes the row only; callers deal with files, order keys and DRM info.
	 */
	private void deleteBookFromDbById(String id) {
		SQLiteDatabase db = mMangaDB.getWritableDatabase();
		BookDAO dao = new BookDAO(db);
		dao.deleteByBookId(id);
	}

	/**
	 * 同じBookか否かを確認する。ひくすうのnullチェックなどは、呼び出し元で
	 */
	public boolean isBookExistByUniqueId(String uniqueId) {
		SQLiteDatabase db = mMangaDB.getReadableDatabase();
		BookDAO dao = new BookDAO(db);
		return dao.isExistByUniqueId(uniqueId);
	}


	public boolean isBookExistByBookId(String productId) {
		SQLiteDatabase db = mMangaDB.getReadableDatabase();
		BookDAO dao = new BookDAO(db);
		return dao.isExistByBookId(productId);
	}

	/**
	 * コンテンツIDの変更を DB に反映する
	 * @param beforeBookContentId
	 * @param afterBookContentId 変更前後
	 */
	 public void updateBookContentId(String beforeBookContentId, String afterBookContentId) {
		final SQLiteDatabase db = mMangaDB.getWritableDatabase();
		final BookDAO dao = new BookDAO(db);
		// There is no catch: a failing update rolls back and the exception reaches the caller.
		db.beginTransaction();
		try {
			dao.updateContentId(beforeBookContentId, afterBookContentId);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * コンテンツIDの一括更新用
	 * @see BookShelf#updateBookContentId(String, String)
	 * @param infos
	 */
	public void updateBookContentIds(List<BaseViewerActivity.BookContentIdInfo> infos) {
		final SQLiteDatabase db = mMangaDB.getWritableDatabase();
		final BookDAO dao = new BookDAO(db);
		// All pairs share one transaction, so a single failure undoes every update in the list.
		db.beginTransaction();
		try {
			for (BaseViewerActivity.BookContentIdInfo info : infos) {
				dao.updateContentId(info.beforeBookContentId, info.afterBookContentId);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * unique_id と次巻情報を更新
	 * @param books
	 */
	public void updateBookUniqueIdAndNextBook(List<Book> books) {
		final SQLiteDatabase db = mMangaDB.getWritableDatabase();
		final BookDAO dao = new BookDAO(db);
		// One transaction for the whole list, so the list is stored completely or not at all.
		db.beginTransaction();
		try {
			for (Book book : books) {
				dao.updateBookUniqueIdAndNextBookJson(book);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 次巻情報を更新
	 * 
	 * @param book
	 */
	public void updateNextBook(Book book) {
		// A null book or an empty book_unique_id makes this a no-op.
		if (book == null || TextUtils.isEmpty(book.book_unique_id)) {
			return;
		}
		final SQLiteDatabase db = mMangaDB.getWritableDatabase();
		final BookDAO dao = new BookDAO(db);
		db.beginTransaction();
		try {
			dao.updateNextBookJson(book);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			if (AppConfig.DEBUG) {
				e.printStackTrace();
			}
		} finally {
			db.endTransaction();
		}
	}

	public void updateSeriesInfo(List<Book> books) {
		final SQLiteDatabase db = mMangaDB.getWritableDatabase();
		final BookDAO dao = new BookDAO(db);
		// The list is written in one transaction; updateSeriesInfoForOldProduct sends its
		// migrations through here.
		db.beginTransaction();
		try {
			for (Book book : books) {
				dao.updateSeriesInfoJson(book);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
