/*
 * Opens a bookshelf entry through the activity.
 */
package jp.quatenex.linemanga.android;

import jp.quatenex.linemanga.android.realm.object.BookShelfData;

class OpenBookShelfDataRunnable implements Runnable {
	
	final LineMangaMainActivity activity;
	final BookShelfData data;


	OpenBookShelfDataRunnable(LineMangaMainActivity activity, BookShelfData data) {
		this.activity = activity;
		this.data = data;
	}


	@Override
	public void run() {
		// When the flag is false and the legacy flag is set, the entry is converted to a Book
		// twice, opened, and a download is started. Every other combination goes to
		// openBookShelfData.
		if (!data.getFlag() && data.getLegacyFlag()) {
			activity.openBook(BookShelfData.toBook(data));
			activity.startDownload(BookShelfData.toBook(data));
		} else {
			activity.openBookShelfData(data);
		}
	}

}
