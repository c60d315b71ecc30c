/*
 * Holds a download's id, its price strings, and its grid and list progress bars.
 */
package jp.quatenex.linemanga.android.data;

import android.widget.ProgressBar;

public class DownloadDataStock {
	public String id;
	public ProgressBar gridbar;
	public ProgressBar listbar;
	public String selling_price;
	public String bonus_coin;
}
