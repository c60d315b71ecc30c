/*
 * Serializable series-level bookshelf entry, built from one book's data plus the list of all its
 * books and the latest one.
 */
package jp.quatenex.linemanga.android.data;

import java.io.Serializable;
import java.util.List;

public class BookShelfSeriesData  implements Serializable {
	private static final long serialVersionUID = 8531245739641224444L;
	public String product_name;
	public String author_name;
	public String product_id;
	public String thumbnail_url;
	public String thumbnail_path;
	public String series_id;
	public String series_name;
	public int series_row;
	public int max_volume;
	public boolean hasdownloadBook;
	private List<BookShelfData> mAllBookShelfData;
	private BookShelfData mLatestBookShelfData;
	
	
	
	/**
	 * Copies the product and series fields from data, which must not be null. max_volume starts at
	 * 0 and hasdownloadBook at false, and both book references stay null until their setters are
	 * called.
	 */
	public static BookShelfSeriesData fromBookShelfData(BookShelfData data){
		BookShelfSeriesData seriesData = new BookShelfSeriesData();
		seriesData.product_name = data.product_name;
		seriesData.author_name = data.author_name;
		seriesData.product_id =  data.product_id;
		seriesData.thumbnail_url = data.thumbnail_url;
		seriesData.thumbnail_path = data.thumbnail_path;
		seriesData.max_volume = 0;
		seriesData.hasdownloadBook = false;
		seriesData.series_id = data.series_id;
		seriesData.series_name = data.series_name;
		seriesData.series_row = data.series_row;
		return seriesData;
	}
	
	
	
	/**
	 * Null until setAllBookShelfData is called.
	 */
	public List<BookShelfData> getAllBookShelfData() {
		return mAllBookShelfData;
	}
	public BookShelfData getLatestBookShelfData() {
		return mLatestBookShelfData;
	}
	public void setAllBookShelfData(List<BookShelfData> mAllBookShelfData) {
		this.mAllBookShelfData = mAllBookShelfData;
	}
	/**
	 * Sets the book that getLatestBookShelfData returns.
	 */
	public void setLatestBookShelfDatal(BookShelfData mLatestBookShelfData) {
		this.mLatestBookShelfData = mLatestBookShelfData;
	}
	
	
}
