/*
 * Connects a share dialog to ShareUtil for a single book. Each of the four channel callbacks
 * builds a new ShareUtil on the activity. It then passes the BOOK item type, the book's id and the
 * activity's support fragment manager to the matching share method for timeline, talk, Twitter or
 * Facebook.
 */
package jp.quatenex.linemanga.android;

import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.dialog.ShareDialog;
import jp.quatenex.linemanga.android.utils.ShareUtil;

class BookShareListener implements ShareDialog.Listener {
	
	final LineMangaMainActivity activity;
	final Book book;


	BookShareListener(LineMangaMainActivity activity, Book book) {
		this.activity = activity;
		this.book = book;
	}


	@Override
	public final void onTimelineSelected() {
		// A new ShareUtil is created on every selection, and none is kept between callbacks.
		ShareUtil shareUtil = new ShareUtil(activity);
		shareUtil.shareToLineTimeline(ItemType.BOOK, book.id, activity.getSupportFragmentManager());
	}


	@Override
	public final void onTalkSelected() {
		ShareUtil shareUtil = new ShareUtil(activity);
		shareUtil.shareToLineTalk(ItemType.BOOK, book.id, activity.getSupportFragmentManager());
	}


	@Override
	public final void onTwitterSelected() {
		ShareUtil shareUtil = new ShareUtil(activity);
		shareUtil.shareToTwitter(ItemType.BOOK, book.id, activity.getSupportFragmentManager());
	}


	@Override
	public final void onFacebookSelected() {
		ShareUtil shareUtil = new ShareUtil(activity);
		shareUtil.shareToFacebook(ItemType.BOOK, book.id, activity.getSupportFragmentManager());
	}

}
