/*
 * Queues books for download and fetches them one at a time in the background, reporting each step
 * through local broadcasts and per-book notifications. Adding a book appends an item to the shared
 * items list and starts an AsyncTask worker. The worker takes only the head item, asks the API for
 * a download link, and then either starts a FileDownloader or drops the item at once. The
 * FileDownloader's callbacks land in DownloadListener, which removes the item, records the file on
 * the bookshelf and calls scheduleNext. scheduleNext restarts the worker 200 ms later, or stops
 * the service when the list is empty. The items list, the progress markers in each item,
 * workerRunning and the single pending cancelListener are shared by callers, the worker thread and
 * the download callbacks, and cancelItem steers a running download only through these markers.
 */
package jp.quatenex.linemanga.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.nhncorp.nelo2.android.util.NetworkUtil;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import jp.linebd.lbdmanga.R;
import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.LineMangaBaseTabActivity;
import jp.quatenex.linemanga.android.LineMangaMainActivity;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.DownloadLink;
import jp.quatenex.linemanga.android.fcm.FCMRegisterUtil;
import jp.quatenex.linemanga.android.model.API;
import jp.quatenex.linemanga.android.realm.BookShelfManager;
import jp.quatenex.linemanga.android.realm.object.BookShelfData;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.utils.DebugLog;
import jp.quatenex.linemanga.android.utils.FileDownloader;
import jp.quatenex.linemanga.android.utils.FileUtils;
import jp.quatenex.linemanga.android.utils.ImageDownloader;
import jp.quatenex.linemanga.android.utils.NeloUtil;
import jp.quatenex.linemanga.android.utils.PrefUtils;
import jp.quatenex.linemanga.android.utils.Utils;
import jp.quatenex.linemanga.android.viewer.data.ViewerDrmType;
import jp.quatenex.linemanga.android.viewer.util.DrmUtils;

public class DownloadService extends Service {

	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null while no service
	 * object is alive.
	 */
	private static DownloadService instance;
	
    /**
     * Download queue shared by callers and the worker thread; its head is the book being worked
     * on, and findItem, getFirstBook and the worker iterate over copies so concurrent adds and
     * removes do not disturb them.
     */
    public List<DownloadServiceItem> items = new ArrayList<DownloadServiceItem>();
    
    /**
     * Created on the thread that constructs the service; used to post toasts, error dialogs and
     * the delayed worker restart onto that thread.
     */
    private Handler handler = new Handler();
    
    /**
     * True from startWorker until scheduleNext finds the list empty or its delayed restart runs,
     * so addBook and addBooks do not start a second worker while a book is still downloading.
     */
    private boolean workerRunning;
    
    private NotificationManager notificationManager;
    
    private API api;
    
    /**
     * Holds at most one cancel callback for a started item; a failure, exception or cancel
     * callback, or the worker's drop path, answers and clears it, and a later cancelItem
     * overwrites one still waiting.
     */
    public OnServiceDownloadCancelledListener cancelListener;

    /**
     * Kept so cancelWorker can cancel the running task and the next startWorker creates a fresh
     * one.
     */
    private AsyncTask<Void, Void, Void> workerTask;

	/**
	 * Downloader of the book now in transfer; finishItem cancels it and sets it to null when a
	 * started item is cancelled.
	 */
	private FileDownloader fileDownloader;
	
    /**
     * Short codes placed in the download-failed message by showFailureNotification; E2 and E4 are
     * no longer chosen there.
     */
    enum DownloadErrorCode {

        ERROR_DOWNLOAD_FAILED("E0"),

        ERROR_IO_EXCEPTION("E1"),

        @Deprecated // not used anymore
        ERROR_CLIENT_PROTOCOL_EXCEPTION("E2"),

        ERROR_SOCKET_EXCEPTION("E3"),

        @Deprecated // not used anymore
        ERROR_CONNECT_TIMEOUT_EXCEPTION("E4"),

        ERROR_SOCKET_TIMEOUT_EXCEPTION("E5"),
        
        ERROR_OTHER("E99");

        String code;

        DownloadErrorCode(String code) {
            this.code = code;
        }
    }
    
    public DownloadService() {
        DebugLog.trace();
    }
    
    /**
     * Returns null before onCreate and after onDestroy.
     */
    public static DownloadService getInstance() {
    	return instance;
    }
    
    /**
     * Lets components in the same process bind and call the service's methods directly.
     */
    public class LocalBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }
    
    IBinder binder = new LocalBinder();
    
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Copies the list first so a concurrent remove cannot change it between the emptiness check
     * and get(0).
     */
    public final Book getFirstBook() {
        List<DownloadServiceItem> snapshot = new ArrayList<>(items);
        if (CollectionUtils.isNotEmpty(snapshot)) {
            DownloadServiceItem item = snapshot.get(0);
            if (item != null) return item.book;
        }
        return null;
    }

    /**
     * Linear search over a copy of the list; returns null for an empty list, an empty id or no
     * match.
     */
    public final DownloadServiceItem findItem(String bookId) {
        if (CollectionUtils.isEmpty(items) || TextUtils.isEmpty(bookId)) return null;
        for (DownloadServiceItem item : new ArrayList<>(items)) {
            if (item != null && bookId.equals(item.getBookId())) return item;
        }
        return null;
    }

    /**
     * An empty or null bookId matches whenever the list has any item, so it asks whether anything
     * is queued; addBook therefore skips a book with an empty id while the queue is busy.
     */
    public final boolean hasItem(String bookId) {
        if (CollectionUtils.isEmpty(items)) return false;
        else if (TextUtils.isEmpty(bookId)) return true;
        else return findItem(bookId) != null;
    }

    /**
     * Cancels a queued item by removing it, or a started item by marking it 0 and cancelling its
     * downloader. For a queued or unknown item the listener is called at once; for a started one
     * it waits in cancelListener until a download callback or the worker's drop path answers it.
     * With an empty list the listener is called and the service stops.
     */
    public final void cancelItem(String bookId, boolean isCancelButtonTap, OnServiceDownloadCancelledListener listener) {
        if (CollectionUtils.isEmpty(items)) {
            if (listener != null) listener.onCancel();
            stopSelf();
            cancelWorker();
            return;
        }
        cancelListener = listener;
        DownloadServiceItem item = findItem(bookId);
        if (item != null) {
            item.cancelled = isCancelButtonTap;
            // Read before finishItem, which resets a started item's progress from 100 to 0.
            boolean started = item.progress == 100;
            finishItem(item);
            if (!started && listener != null) {
                listener.onCancel();
                cancelListener = null;
            }
        } else if (listener != null) {
            listener.onCancel();
            cancelListener = null;
        }
    }

    /**
     * A started item (progress 100) stays in the list at progress 0 so the worker and
     * onDownloadProgress see the cancel, and its FileDownloader is cancelled with the item's
     * cancelled flag. A queued item is removed, so the worker's cancelBook later returns false and
     * never starts it.
     */
    public final void finishItem(DownloadServiceItem item) {
        if (item != null) {
            if (item.progress == 100) {
                item.setProgress(0);
                // The field is still null while the worker is fetching the download link; the 0
                // progress then makes onDownloadProgress cancel the new downloader on its first
                // report.
                if (fileDownloader != null) {
                    fileDownloader.cancel(item.cancelled);
                    fileDownloader = null;
                }
            } else {
                items.remove(item);
            }
        }
    }

    public final int getItemCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    // Marks the book's item as started; returns false if it is unknown or was cancelled
    private synchronized boolean cancelBook(Book book) {
    	DebugLog.trace();
        DownloadServiceItem item = findItem(book.id);
        
        int progress = getProgress(book.id);
        // -1 means cancelItem already removed the item, and 0 means a cancel arrived for it; any
        // other value, normally 1 from addBook, is switched to 100 below.
        if (progress == -1) return false;
        if (progress == 0) {
            DebugLog.log("cancel remove book id = %s", book.id);
            if (item != null) items.remove(item);
            return false;
        }

        if (item != null) item.setProgress(100);
        return true;
    }

    /**
     * Returns -1 when the book is not queued, 1 while it waits, 100 once the worker has started it
     * and 0 after a started item was cancelled; transfer percent is not stored here.
     */
    public final int getProgress(String bookId) {
        DownloadServiceItem item = findItem(bookId);
        return (item != null && item.progress != null) ? item.progress : -1;
    }
    
    @Override
    public void onCreate() {
        DebugLog.trace();

        super.onCreate();
        api = new API(this);
        notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        instance = this;
    }
    
    /**
     * Posts through handler so the toast is shown on the handler's thread even when called from
     * the worker.
     */
    private void showMessage(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                LineManga.getToastUtility().showToast(message, Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Queues a book at progress 1 unless one with the same id is already queued, and starts the
     * worker if it is idle. The service enters the foreground on every call, including duplicates.
     */
    public final void addBook(Book book) {
        if (book == null) return;

        if (!hasItem(book.id)) {
            DownloadServiceItem item = new DownloadServiceItem();
            item.book = book;
            item.setProgress(1);
            items.add(item);
            if (!workerRunning) {
                startWorker();
            }
        }

        DebugLog.trace();
        startForeground(1, new Notification());
    }

    /**
     * Same as addBook for a list, but null entries are skipped and the foreground call happens
     * only when something new was added while the worker was idle.
     */
    public final void addBooks(List<Book> books) {
        if (CollectionUtils.isEmpty(books)) return;
        boolean hasNew = false;
        for (Book book : books) {
        	if (book == null) continue;
            if (!hasItem(book.id)) {
                DownloadServiceItem item = new DownloadServiceItem();
                item.book = book;
                item.setProgress(1);
                items.add(item);
                hasNew = true;
            }
        }
        if (hasNew && !workerRunning) {
            startWorker();
            startForeground(1, new Notification());
        }
        DebugLog.trace();
    }
    
    /**
     * Runs one pass: the task handles only the head of the list, and the next pass is started by
     * scheduleNext, called either inside the task or from a DownloadListener callback once the
     * transfer ends.
     */
    private void startWorker() {
        if (workerRunning) {
            return;
        }
        // Set before the task runs so that addBook calls made meanwhile do not start a second
        // worker.
        workerRunning = true;
        
        workerTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
            	DebugLog.trace();
                // Works on a copy; removals below act on the live list.
                List<DownloadServiceItem> snapshot = new ArrayList<>(items);
                if (CollectionUtils.isEmpty(snapshot)) {
                    stopSelf();
                    cancelWorker();
                    return null;
                }

                final DownloadServiceItem currentItem = snapshot.get(0);
                if (currentItem == null) {
                    // remove(null) drops the first null entry so the next pass does not meet it
                    // again.
                    items.remove(currentItem);       
                    cancelWorker();
                    scheduleNext();
                    return null;
                }
                
                final String bookId = currentItem.getBookId();
                final Book book = currentItem.book;

                if (!cancelBook(book)) {
                    // canceled before started download
                	items.remove(currentItem);
                    cancelWorker();
                    scheduleNext();
                    return null;
                }

                DownloadLink downloadLink = null;
                // Starts as success and is changed to DOWNLOAD_FAIL or DOWNLOAD_DOT_BOOK below;
                // only the success value leads to a file download.
                String notifyAction = "jp.quatenex.linemanga.DOWNLOAD_SUCCESS";
                try {
                	// Any exception here leaves downloadLink null, which is reported as a failure
                	// to start.
                	downloadLink = api.getDownloadLinkAndStoreLicenceKey(bookId);
                } catch (Exception e) {
                    if (AppConfig.debugEnabled) {
                        e.printStackTrace();
                    }
                }
                if (downloadLink == null) {
                	showMessage(getString(R.string.error_cannot_start_download));
                    notifyAction = "jp.quatenex.linemanga.DOWNLOAD_FAIL";
                }
                else if (TextUtils.isEmpty(downloadLink.downloadLink)) {
                	DebugLog.log("downloadLink = %s errorCode = %s", downloadLink.downloadLink, downloadLink.errorCode);
                    if (downloadLink.errorCode != null) {
                        // 20002 removes the book from the bookshelf, broadcasts
                        // DOWNLOAD_TERM_EXPIRED and posts an auto-cancelling warning with the
                        // download_term_expired text under the book's notification id.
                        if (downloadLink.errorCode.equals("20002")) {
                        	BookShelfManager.getInstance().removeBook(DownloadService.this, book.id);
                            Intent termExpired = new Intent();
                            termExpired.setAction("jp.quatenex.linemanga.DOWNLOAD_TERM_EXPIRED");
                            termExpired.putExtra("BOOK", book);
                            LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(termExpired);
                            
                            Notification notification = buildNotification(android.R.drawable.stat_sys_warning,
                            		book.getDisplayName(), getString(R.string.download_term_expired), "", 0, 0, null, false);
                            notification.flags |= Notification.FLAG_AUTO_CANCEL;
                            
                            notificationManager.cancel(book.id.hashCode());
                            notificationManager.notify(book.id.hashCode(), notification);
                        } else if (downloadLink.errorCode.equals("10007")) {
                    	    showMessage(getString(R.string.error_book_not_supported));

                        } else {
                        showMessage(getString(R.string.error_cannot_start_download));
                        }
                    } else {
                    	showMessage(getString(R.string.error_cannot_start_download));
                    }
                    notifyAction = "jp.quatenex.linemanga.DOWNLOAD_FAIL";
                }
                
                // Checked after the failure cases, so an INFOCITY link overrides a DOWNLOAD_FAIL
                // action: the book is removed completely and DOWNLOAD_DOT_BOOK is broadcast
                // instead.
                if (downloadLink != null && downloadLink.type == ViewerDrmType.INFOCITY) {

                    BookShelfManager.getInstance().removeBookCompletely(DownloadService.this, bookId);

                    notifyAction = "jp.quatenex.linemanga.DOWNLOAD_DOT_BOOK";
                }
                
                // Reaching here means downloadLink is non-null with a non-empty URL and a type
                // other than INFOCITY.
                if ("jp.quatenex.linemanga.DOWNLOAD_SUCCESS".equals(notifyAction)) {
                    BookShelfManager.getInstance().setBookDrmType(DownloadService.this, bookId, downloadLink.type);

                    File booksDir = FileUtils.getBooksDir(DownloadService.this);
                    // The file name comes from the link and sits under the app's books directory.
                    File targetFile = new File(booksDir, downloadLink.getLocalName());
                    // Kept in a local too, because finishItem may null the field from another
                    // thread before start returns.
                    FileDownloader downloader = new FileDownloader(DownloadService.this, downloadLink.downloadLink, targetFile, new DownloadListener(book));
                    fileDownloader = downloader;

                    // ダウンロード開始時にサムネイルもダウンロード
                    BookShelfData data = BookShelfManager.getInstance().getShelfDataById(DownloadService.this, bookId);
                    // The thumbnail is fetched only when the shelf entry's extra text names a file
                    // that exists.
                    if (data != null) {
                        if (!TextUtils.isEmpty(data.getExtraText()) && new File(data.getExtraText()).exists()) {
                            ImageDownloader.getInstance(DownloadService.this).downloadImage(data.getId(), data.getThumbnail());
                        }
                    }

                    try {
                        // An IOException thrown by start goes to the same onDownloadException
                        // callback, so the item is removed and scheduleNext runs just as for a
                        // failure during transfer.
                        downloader.start(-1, -1);
                    } catch (IOException e) {
                        downloader.listener.onDownloadException(downloader, e);
                    }
                }
                else {
                	// Failed, expired or INFOCITY: the item is dropped here and the queue moves
                	// on. No download callback will come, so a cancel waiting on this started
                	// item is answered here.
                	items.remove(currentItem);
                    if (cancelListener != null) {
                        cancelListener.onCancel();
                        cancelListener = null;
                    }
                    Intent notify = new Intent();
                    notify.setAction(notifyAction);
                    notify.putExtra("BOOK", book);
                    LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(notify);
                    cancelWorker();
                    scheduleNext();
                }
                return null;
            }

            // Both result callbacks are empty; all follow-up happens inside doInBackground and the
            // download callbacks.
            @Override
            protected void onPostExecute(Void v) {

            }

            @Override
            protected void onCancelled(Void v) {

            }
        };

        // The thread pool executor lets this task run even while other AsyncTasks occupy the
        // default serial executor.
        workerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Cancels with interruption and drops the reference; it is called after each book, so each
     * pass uses a new AsyncTask.
     */
    public final void cancelWorker() {
        if (workerTask != null) {
            workerTask.cancel(true);
            workerTask = null;
        }
    }

    /**
     * Clears the queue and the static instance so getInstance callers stop seeing a destroyed
     * service.
     */
    @Override
    public void onDestroy() {
        items.clear();
        stopForeground(true);
        instance = null; // unset
        super.onDestroy();
    }

    /**
     * Ends a worker pass. With an empty list workerRunning is reset and the service stops;
     * otherwise, after 200 ms, workerRunning is reset and startWorker takes the new head. The
     * reset must come first because startWorker returns at once while the flag is true.
     */
    private void scheduleNext() {
        if (CollectionUtils.isEmpty(items)) {
            workerRunning = false;
            stopSelf();
        } else {
            if (handler == null) {
                handler = new Handler();
            }
            
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    workerRunning = false;
                    startWorker();
                }
            }, 200);
        }
    }

	/**
	 * Receives the FileDownloader events for one book. Each final callback (success, failure,
	 * exception, cancel) removes the book's item, updates its bookshelf entry, broadcasts the
	 * result, leaves the foreground and calls scheduleNext; failure, exception and cancel also
	 * answer a waiting cancelListener.
	 */
	class DownloadListener implements FileDownloader.DownloadListener {
		
		private Book book;
		/**
		 * Highest whole percent reported so far; -1 so that the first report, even 0%, is sent.
		 */
		private int lastProgress;
		
		public DownloadListener(Book book) {
			this.book = book;
			lastProgress = -1;
		}


		@Override
		public void onDownloadStart(FileDownloader downloader) {
			DebugLog.trace();
			
			Intent notify = new Intent();
            notify.setAction("jp.quatenex.linemanga.DOWNLOAD_START");
            notify.putExtra("BOOK", book);
            LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(notify);

            startForeground(1, new Notification());
		}

		@Override
		public void onDownloadProgress(FileDownloader downloader, long currentDownloadedBytes, long totalBytes) {
			// Whole percent, truncated: 512 of 2048 bytes gives 25. If totalBytes is 0 the float
			// division gives NaN or infinity, which the cast turns into 0 or Integer.MAX_VALUE.
			int progress = (int) ((currentDownloadedBytes * 100.0f) / totalBytes);
			
            // A missing item (cancelItem or onDestroy's clear) or one at progress 0 stops the
            // transfer; the downloader gets the item's button-tap flag, or false when the item is
            // gone.
            DownloadServiceItem item = findItem(book.id);
            if (item == null || item.progress == 0) {
            	// canceled by user
            	downloader.cancel(item != null ? item.cancelled : false);
            	return;
            }
			
            // Broadcasts and notifies only when the whole percent rises, so a download sends about
            // 101 updates at most however many chunks arrive.
            if (progress > lastProgress) {
			    lastProgress = progress;
                Intent notify = new Intent();
                notify.setAction("jp.quatenex.linemanga.DOWNLOAD_PROGRESS");
                notify.putExtra("BOOK", book);
                notify.putExtra("PROGRESS", lastProgress);
                notify.putExtra("MAX", 100);
                LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(notify);
                // Tapping the progress notification opens the bookshelf tab of the main activity.
                Intent bookShelfIntent = new Intent(DownloadService.this, LineMangaMainActivity.class);
                bookShelfIntent.putExtra("tab_type", LineMangaBaseTabActivity.TabType.BOOKSHELF);
                bookShelfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, bookShelfIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
			
                Notification notification = buildNotification(android.R.drawable.stat_sys_download, book.getDisplayName(),
                        getString(R.string.downloading), String.format("%d%%", progress), progress, 100, pendingIntent, true);
                // The hash of the book id is the notification id, so the progress, completion,
                // cancel and failure notices for a book replace one another.
                notificationManager.notify(book.id.hashCode(), notification);
            }
		}

		@Override
		public void onDownloadSuccess(FileDownloader downloader) {
			DebugLog.trace();

            final DownloadServiceItem currentItem = findItem(book.id);
			
			items.remove(currentItem);
			
			String file = downloader.targetFile.toString();
        	
        	try {
        	    // If no DRM key is stored for the book, the licence is requested with the viewer
        	    // user key; any exception is swallowed so the file is still recorded as
        	    // downloaded.
        	    if (!DrmUtils.checkDrmKey(getApplicationContext(), book.id)) {
	        		PrefUtils prefUtils = PrefUtils.getInstance(getApplicationContext());
	        		DrmUtils.checkDrmLicense(getApplicationContext(), book.id, book.is_periodic, prefUtils.getViewerUserKey());
	        	}
			}
			catch (Exception e) {
            	if (AppConfig.debugEnabled) {
            		e.printStackTrace();
            	}
			}
        	
        	// Stores the final file path and size with true; the failure, exception and cancel
        	// callbacks store the temp file path with false instead.
        	BookShelfManager.getInstance().updateBookFileInfo(DownloadService.this, book.id, file, downloader.totalBytes, true);
			
			Intent notify = new Intent();
            notify.setAction("jp.quatenex.linemanga.DOWNLOAD_SUCCESS");
            notify.putExtra("BOOK", book);
            notify.putExtra("FILE", downloader.targetFile);
            LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(notify);

            Intent bookShelfIntent = new Intent(DownloadService.this, LineMangaMainActivity.class);
            bookShelfIntent.putExtra("has_url_scheme", true);
            // The completion notification opens the bookshelf through the app's own URL scheme in
            // a new task.
            final Uri uri = Uri.parse(getString(R.string.scheme) + "://bookshelf/");
            bookShelfIntent.setData(uri);
            bookShelfIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, bookShelfIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
			
            // Removes the ongoing progress notification before the auto-cancelling completion
            // notice takes its id.
            notificationManager.cancel(book.id.hashCode());
            Notification notification = buildNotification(android.R.drawable.stat_sys_download_done, book.getDisplayName(),
            		getString(R.string.download_complete), "", 0, 0, pendingIntent, false);
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notificationManager.notify(book.id.hashCode(), notification);

            stopForeground(true);
            cancelWorker();
            scheduleNext();
		}

		@Override
		public void onDownloadFailure(FileDownloader downloader, Exception ex) {
			DebugLog.trace();

            final DownloadServiceItem currentItem = findItem(book.id);
			
			items.remove(currentItem);
			
			BookShelfManager.getInstance().updateBookFileInfo(DownloadService.this, book.id, downloader.tempFile.toString(), downloader.totalBytes, false);
			
			Intent notify = new Intent();
            notify.setAction("jp.quatenex.linemanga.DOWNLOAD_FAIL");
            notify.putExtra("BOOK", book);
            LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(notify);
            
            showFailureNotification(ex, downloader.totalBytes);
            
            if (cancelListener != null) {
            	cancelListener.onCancel();
                cancelListener = null;
            }
            
            stopForeground(true);
            cancelWorker();
            scheduleNext();
		}
		
		@Override
		public void onDownloadException(FileDownloader downloader, final Exception ex) {
			DebugLog.trace();

            final DownloadServiceItem currentItem = findItem(book.id);
			
			items.remove(currentItem);
			
			BookShelfManager.getInstance().updateBookFileInfo(DownloadService.this, book.id, downloader.tempFile.toString(), downloader.totalBytes, false);
			
			Intent notify = new Intent();
            notify.setAction("jp.quatenex.linemanga.DOWNLOAD_FAIL");
            notify.putExtra("BOOK", book);
            LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(notify);
            
            // Utils.showError is posted through handler so it runs on the handler's thread rather
            // than the caller's.
            handler.post(new Runnable() {
				@Override
				public void run() {
			        Utils.showError(DownloadService.this, ex);
				}
            });
            
            showFailureNotification(ex, downloader.totalBytes);

            // Logged to Nelo only when NetworkUtil.a returns true, and never for
            // InterruptedIOException or SocketException; SocketTimeoutException extends
            // InterruptedIOException, so timeouts are skipped too. The message records free
            // storage and the expected file size.
            if (NetworkUtil.a(DownloadService.this)) {
                if (!(ex instanceof InterruptedIOException ) && !(ex instanceof SocketException)) {
                    String message = "Free Space: " + FileUtils.getAvailableStorageBytes(getApplicationContext()) + ", File Size: " + downloader.totalBytes;
                    NeloUtil.logWithClass(NeloUtil.NeloDebugLevel.INFO, ex, getClass(), message);
                }
            }
            if (cancelListener != null) {
            	cancelListener.onCancel();
                cancelListener = null;
            }
            
            stopForeground(true);
            cancelWorker();
            scheduleNext();
		}
		
		
		@Override
		public void onDownloadCancel(FileDownloader downloader) {
			DebugLog.trace();

            final DownloadServiceItem currentItem = findItem(book.id);
			
			items.remove(currentItem);
			
			// Read from the item just removed; with no item the cancel is treated as not coming
			// from the button.
			boolean isCancelingButtonTap = currentItem != null ? currentItem.cancelled : false;
			
	        BookShelfManager.getInstance().updateBookFileInfo(DownloadService.this, book.id, downloader.tempFile.toString(), downloader.totalBytes, false);

			Intent notify = new Intent();
            notify.setAction("jp.quatenex.linemanga.DOWNLOAD_CANCEL");
            notify.putExtra("BOOK", book);
            LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(notify);
            // A cancel not caused by the button leaves a notification showing the last reported
            // percent; a button tap posts none here.
            if (!isCancelingButtonTap) {
                Intent bookShelfIntent = new Intent(DownloadService.this, LineMangaMainActivity.class);
                bookShelfIntent.putExtra("tab_type", LineMangaBaseTabActivity.TabType.BOOKSHELF);
                bookShelfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, bookShelfIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                Notification notification = buildNotification(android.R.drawable.stat_sys_download_done, book.getDisplayName(),
                        getString(R.string.download_canceled), String.format("%d%%", lastProgress), lastProgress, 100, pendingIntent, false);
                notificationManager.notify(book.id.hashCode(), notification);
            }

            if (cancelListener != null) {
            	cancelListener.onCancel();
                cancelListener = null;
            }

            stopForeground(true);
            cancelWorker();
            scheduleNext();
		}
		
		/**
		 * Picks the message by exception type; null gives E0. SocketException and
		 * SocketTimeoutException are both IOExceptions, so they are tested before the IOException
		 * branch. An IOException whose expected size is at least the free storage, say 500 MB
		 * expected with 300 MB free, becomes the no-space message instead of E1.
		 */
		private void showFailureNotification(Exception ex, long totalBytes) {
            String message;
            if (ex == null) {
                message = getString(R.string.error_download_failed, DownloadErrorCode.ERROR_DOWNLOAD_FAILED.code);
            } else if (ex instanceof SocketException) {
                message = getString(R.string.error_download_failed, DownloadErrorCode.ERROR_SOCKET_EXCEPTION.code);
            } else if (ex instanceof SocketTimeoutException) {
                message = getString(R.string.error_download_failed, DownloadErrorCode.ERROR_SOCKET_TIMEOUT_EXCEPTION.code);
            } else if (ex instanceof IOException) {
                if (totalBytes >= FileUtils.getAvailableStorageBytes(getApplicationContext())) {
                    message = getString(R.string.error_no_space_left);
                } else {
                    message = getString(R.string.error_download_failed, DownloadErrorCode.ERROR_IO_EXCEPTION.code);
                }
            } else {
                message = getString(R.string.error_download_failed, DownloadErrorCode.ERROR_OTHER.code);
            }

            Notification notification = buildNotification(android.R.drawable.stat_sys_warning,
                    book.getDisplayName(), message, "", 0, 0, null, false);
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            notificationManager.cancel(book.id.hashCode());
            notificationManager.notify(book.id.hashCode(), notification);
		}
	}
	

	/**
	 * Builds every notification this service posts. Without a PendingIntent, a tap opens the main
	 * activity with the scheme's root URI. On Android O and later the silent channel is created
	 * first if missing, since notifications there need an existing channel. A progress bar appears
	 * only when max is above 0, so callers pass 0 and 0 for plain notices.
	 */
	public final Notification buildNotification(int resId, String title, String text, String info,
			int progress, int max, PendingIntent pendingIntent, boolean onGoing) {
		if (pendingIntent == null) {
			Intent intent = new Intent(this, LineMangaMainActivity.class);
			intent.putExtra("has_url_scheme", true);
            intent.setData(Uri.parse(getString(R.string.scheme) + "://"));
            pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel("line_manga_silent") == null) {
                String name = "line_manga_silent";
                FCMRegisterUtil.createNotificationChannel(getApplicationContext(), name);
            }
            builder = new NotificationCompat.Builder(getApplicationContext(), "line_manga_silent");
        } else {
            builder = new NotificationCompat.Builder(getApplicationContext());
        }

        builder.setSmallIcon(resId)
                .setWhen(System.currentTimeMillis())
                .setOngoing(onGoing)
                .setTicker(text)
                .setContentTitle(title)
                .setContentText(text)
                .setContentInfo(info);

		if (max > 0) {
            builder.setProgress(max, progress, false);
		}
        builder.setContentIntent(pendingIntent);

        return builder.build();
	}

	
	/**
	 * Called once a cancel requested through cancelItem has completed, or when there was nothing
	 * left to cancel.
	 */
	public interface OnServiceDownloadCancelledListener {
		public void onCancel();
	}

}
