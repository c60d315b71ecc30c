/*
 * Serializable bookshelf entry for one book. Its helpers derive download progress from the size of
 * the local file, pick a thumbnail source, and convert a next-book reference to and from JSON
 * text.
 */
package jp.quatenex.linemanga.android.data;

import android.text.TextUtils;

import java.io.File;
import java.io.Serializable;

import jp.quatenex.linemanga.android.setting.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class BookShelfData implements Serializable {
	private static final long serialVersionUID = 8531245739641224444L;
	public String series_name;
	public String series_id;
	public String contentId;
	public long target_book_size;
	public String product_name;
	public String author_name;
	public String product_id;
	public String thumbnail_url;
	public String thumbnail_path;
	public String filepath;
	public String id;
	public int volume;
	public String name;
	public int series_row;
	private int currentProgress;
	public String fixed_term;
	public String explanation;
	public boolean downloaded;
	public String genre_id;
	public String next_book_json;
	public int selling_price;
	public int bonus_coin;
	public String book_unique_id;

	/**
	 * Returns 0 for an empty path or a file that does not exist.
	 */
	private long getFileSize(String path) {
		long length = 0L;
		if (!TextUtils.isEmpty(path)) {
			File file = new File(path);
			if (file.exists()) {
				length = file.length();
			}
		}
		return length;
	}

	/**
	 * Returns null for empty text or when parsing fails; failures are printed only when
	 * AppConfig.debugEnabled is set.
	 */
	public static Book getNextBook(String jsonStr) {
		Book nextBook = null;
		if (!TextUtils.isEmpty(jsonStr)) {
			try {
				JSONObject obj = new JSONObject(jsonStr);
				Book book = new Book();
				book.setFromJSON(obj);
				nextBook = book;
			} catch (Exception e) {
				if (AppConfig.debugEnabled) {
					e.printStackTrace();
				}
			}
		}
		return nextBook;
	}
	/**
	 * Writes eight book fields into a JSON object, and returns null for a null book or on a
	 * JSONException.
	 */
	public static String getNextBookJsonString(Book book) {
		String str = null;
		if (book != null) {
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("id", book.id);
				jsonObject.put("product_name", book.productName);
				jsonObject.put("book_name", book.name);
				jsonObject.put("author_name", book.authorName);
				jsonObject.put("thumbnail", book.thumbnail);
				jsonObject.put("fin_of_purchase", book.finOfPurchase);
				jsonObject.put("is_passed_fixed_term", book.isPassedFixedTerm);
				jsonObject.put("book_unique_id", book.book_unique_id);
				str = jsonObject.toString();
			} catch (JSONException e) {
				if (AppConfig.debugEnabled) {
					e.printStackTrace();
				}
			}
		}
		return str;
	}
	
	/**
	 * Progress is a percentage computed in float math and truncated to int: 2,500,000 bytes of
	 * 10,000,000 gives 25. It stays unchanged when either size is 0, and a file larger than the
	 * target gives more than 100.
	 */
	public void calculateAndSetProgess() {
		long filesize;
		long max;
		try {
			filesize = getFileSize(filepath);
			max = target_book_size;
			if (filesize>0 && target_book_size>0) {
				currentProgress = (int) (filesize * 100.0F / target_book_size);
			} 
		} catch (Exception e) {
			if (AppConfig.debugEnabled) {
				e.printStackTrace();
			}
		}
	}

	public int getCurrentProgress() {
		return currentProgress;
	}

	public String getDisplayName() {
		// For example, product_name Foo and name Vol 3 give Foo Vol 3, and a null name gives
		// product_name alone.
		if (name != null) {
			return product_name + " " + name;
		} else {
			return product_name;
		}
	}

	public String getThumbnailUrl() {
		// Prefers the downloaded thumbnail as a file URL when that file exists; otherwise it
		// returns the remote URL.
		if (hasLocalThumbnail())
			return "file://" + thumbnail_path;
		else
			return thumbnail_url;
	}

	public boolean hasLocalThumbnail() {
		// False for an empty path or a file that does not exist.
		return TextUtils.isEmpty(thumbnail_path) ? false : new File(thumbnail_path).exists();
	}

	public boolean isFixedTermBook() {
		return !TextUtils.isEmpty(fixed_term);
	}

	public void setCurrentProgress(int currentProgress) {
		this.currentProgress = currentProgress;
	}

}
