/*
 * Wraps JSON text with page and volume starting at -1 and a creation time in whole epoch seconds.
 */
package jp.quatenex.linemanga.android.cache;

public class CachedObject {
	private String json;
	public int lastPage;
	public int lastVolume;
	private boolean dirty;
	private int timestamp;

	public CachedObject(String str) {
		this.lastPage = -1;
		this.lastVolume = -1;
		this.json = str;
		this.timestamp = (int) (System.currentTimeMillis() / 1000);
		this.dirty = false;
	}
}
