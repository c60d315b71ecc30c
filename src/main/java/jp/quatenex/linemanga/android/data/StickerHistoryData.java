/*
 * Sticker history entry whose getCreatedDate turns the created_on Unix seconds into a Date on
 * first call and caches it for later calls.
 */
package jp.quatenex.linemanga.android.data;

import java.io.Serializable;
import java.util.Date;

public class StickerHistoryData implements Serializable {
	
	private static final long serialVersionUID = 8523123537641222654L;

	public String title;
	public String publisher_name;
	public String mission_sticker_id;
	public String line_shop_url;
	private long created_on;
	private Date createDate;
	
	public Date getCreatedDate() {
		if (createDate == null) {
			createDate = new Date(created_on * 1000L);
		}
		return createDate;
	}
}
