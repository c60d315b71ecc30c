/*
 * Base item holding only an integer viewType, which defaults to 0.
 */
package jp.quatenex.linemanga.android.data;

public class BaseImageItem {

	public int viewType = 0;
}
