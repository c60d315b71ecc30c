/*
 * Turns local broadcasts about downloads and the bookshelf into listener calls. register
 * subscribes the receiver to six actions on the context's LocalBroadcastManager and keeps that
 * manager, so unregister has an effect only after register has run with a non-null context. The
 * receiver reads the "BOOK" extra and maps success, failure and cancel to onDownloadFinished, the
 * add-to-bookshelf action to onAddedToBookshelf, and both term-expired actions to onTermExpired.
 * The second constructor adapts a SimpleBookStatusListener so that all three events reach its
 * single method.
 */
package jp.quatenex.linemanga.android.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import jp.quatenex.linemanga.android.data.Book;

public class BookStatusObserver {
	private BookStatusListener listener;
	private LocalBroadcastManager manager;

	public BookStatusObserver(BookStatusListener listener) {
		this.listener = listener;
	}

	/**
	 * A null simpleListener is accepted; each adapted callback then does nothing.
	 */
	public BookStatusObserver(final SimpleBookStatusListener simpleListener) {
		listener = new BookStatusListener() {
			
			@Override
			public final void onTermExpired(Book book) {
				if (simpleListener != null) {
					simpleListener.onBookStatusChanged(book);
				}
			}
			
			@Override
			public final void onDownloadFinished(Book book) {
				if (simpleListener != null) {
					simpleListener.onBookStatusChanged(book);
				}
			}
			
			@Override
			public final void onAddedToBookshelf(Book book) {
				if (simpleListener != null) {
					simpleListener.onBookStatusChanged(book);
				}
			}
		};
	}

	public final void register(Context context) {
		if (context == null) {
			return;
		}
		
		manager = LocalBroadcastManager.getInstance(context);
		IntentFilter filter = new IntentFilter();
		filter.addAction("jp.quatenex.linemanga.DOWNLOAD_SUCCESS");
		filter.addAction("jp.quatenex.linemanga.ACTION_ADD_TO_BOOKSHELF");
		filter.addAction("jp.quatenex.linemanga.DOWNLOAD_TERM_EXPIRED");
		filter.addAction("jp.quatenex.linemanga.DELETE_TERM_EXPIRED_BOOKSHELF_BOOK"); 
		filter.addAction("jp.quatenex.linemanga.DOWNLOAD_FAIL");
		filter.addAction("jp.quatenex.linemanga.DOWNLOAD_CANCEL");
		manager.registerReceiver(receiver, filter);
	}

	public final void unregister() {
		// manager stays null until register succeeds, so calling unregister first is a no-op.
		if (manager != null) {
			manager.unregisterReceiver(receiver);
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// getSerializableExtra gives null when the intent has no "BOOK" extra, and the
			// listener then receives null.
			Book book = (Book) intent.getSerializableExtra("BOOK");
			// The three checks are independent, but since an intent has one action, at most one
			// callback runs per broadcast.
			if ("jp.quatenex.linemanga.DOWNLOAD_SUCCESS".equals(intent.getAction()) ||
			    "jp.quatenex.linemanga.DOWNLOAD_FAIL".equals(intent.getAction()) ||
			    "jp.quatenex.linemanga.DOWNLOAD_CANCEL".equals(intent.getAction())) {
				listener.onDownloadFinished(book);
			}
			
			if ("jp.quatenex.linemanga.ACTION_ADD_TO_BOOKSHELF".equals(intent.getAction())) {
				listener.onAddedToBookshelf(book);
			}
			
			if ("jp.quatenex.linemanga.DOWNLOAD_TERM_EXPIRED".equals(intent.getAction())
			    || "jp.quatenex.linemanga.DELETE_TERM_EXPIRED_BOOKSHELF_BOOK".equals(intent.getAction())) {
				listener.onTermExpired(book);
			}
		}
	};
}
