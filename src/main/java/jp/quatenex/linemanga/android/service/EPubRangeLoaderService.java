/*
 * Downloads parts of an EPUB file from url into outputFile one block at a time, as a bound Service
 * reached through LocalBinder. Callers fill pendingBlocks and call setReady(true).
 * startNextDownload then moves the head pending block into downloadQueue and starts a
 * FileDownloader for the block at index activeTaskCount, with at most maxTasks running at once.
 * Each DownloadListener callback takes its block out of runningBlocks and downloadQueue, adjusts
 * activeTaskCount and may call startNextDownload again, so a finished download can start the next
 * one. Results go to the optional EPubRangeLoadListener.
 */
package jp.quatenex.linemanga.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.epub.EpubFileBlock;
import jp.quatenex.linemanga.android.utils.DebugLog;
import jp.quatenex.linemanga.android.utils.FileDownloader;

/**
 * Epubの範囲ダウンロードサービス
 *
 */
public class EPubRangeLoaderService extends Service {
	public static final String TAG = EPubRangeLoaderService.class.getName();
	public String url;
	public File outputFile;

	/**
	 * Blocks chosen for download. startNextDownload reads the entry at index activeTaskCount and
	 * treats the entries before it as already started.
	 */
	public final List<EpubFileBlock> downloadQueue = new ArrayList<EpubFileBlock>();
	/**
	 * Blocks waiting their turn. The head is copied into downloadQueue when the queue is empty. A
	 * block leaves this list only after a download of the same row succeeds.
	 */
	public final List<EpubFileBlock> pendingBlocks = new ArrayList<EpubFileBlock>();

	public EPubRangeLoadListener listener;

	/**
	 * Incremented in onDownloadStart and decremented in every finishing callback. It also serves
	 * as the queue index of the next block to start.
	 */
	private int activeTaskCount;

	/**
	 * Upper bound on concurrent loaders. With the default of 1, startNextDownload returns while
	 * one download is active.
	 */
	public int maxTasks = 1;

	public class LocalBinder extends Binder {
		public EPubRangeLoaderService getService() {
			return EPubRangeLoaderService.this;
		}
	}

	IBinder binder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * 実行準備が完成したかどうか
	 *
	 * @param ready
	 */
	public final void setReady(boolean ready) {
		this.ready = ready;

		// A download starts only when pending blocks exist and the flag is true, so
		// setReady(false) never triggers one.
		if (!CollectionUtils.isEmpty(pendingBlocks) && this.ready) {
			startNextDownload();
		}

	}

	/**
	 * 待機リストから削除
	 *
	 * @param row
	 */
	public final void removePendingBlock(int row) {
		if (CollectionUtils.isEmpty(pendingBlocks)) {
			return;
		}

		// Matches on row only, so the first pending block with that row is removed whatever its
		// column. The break right after remove stops the for-each over the modified ArrayList,
		// which would otherwise throw ConcurrentModificationException.
		for (EpubFileBlock pendingBlock : pendingBlocks) {
			if (pendingBlock.row == row) {
				pendingBlocks.remove(pendingBlock);
				break;
			}
		}

	}

	/**
	 * キューを元に戻す
	 */
	public final void restoreQueue() {
		// Replaces the queue's contents with the blocks whose downloads have started, which drops
		// queued blocks that never began.
		if (downloadQueue != null) {
			downloadQueue.clear();
			downloadQueue.addAll(runningBlocks);
		}
	}

	/**
	 * Detect if a block is already in the queue
	 *
	 * @param block
	 * @return
	 */
	public final boolean isQueued(EpubFileBlock block) {
		if (CollectionUtils.isEmpty(downloadQueue)) {
			return false;
		}

		synchronized (downloadQueue) {
			for (EpubFileBlock queue : downloadQueue) {
				// Compares row and column rather than identity, so a different EpubFileBlock
				// object for the same range counts as queued. A null block on either side never
				// matches.
				if (queue != null && block != null && queue.row == block.row && queue.column == block.column) {
					return true;
				}
			}
			return false;
		}

	}

	/**
	 * 実行準備が完成したかどうか
	 */
	private boolean ready;
	/**
	 * running block
	 */
	private final List<EpubFileBlock> runningBlocks = new ArrayList<EpubFileBlock>();
	/**
	 * cancelled event
	 */
	private boolean cancelRequested;

	public final void startNextDownload() {
		// Without a source URL or a target file nothing can be downloaded, so the call is ignored.
		if (TextUtils.isEmpty(url) || outputFile == null) {
			return;
		}

		//queueの中身が空の場合、别に确认
		if (CollectionUtils.isEmpty(downloadQueue)) {
			// The queue is refilled only from pendingBlocks, and only after setReady(true).
			if (CollectionUtils.isEmpty(pendingBlocks) || !ready) {
				return;
			}

			//pendingListの先頭から追加
			EpubFileBlock firstBlock = pendingBlocks.get(0);

			// Marks the block as taken from the pending list. The mode string appears in the start
			// log below.
			firstBlock.mode = "Pre";
			downloadQueue.add(firstBlock);
		}
		// 業務数はqueue数より少ない
		if (activeTaskCount >= downloadQueue.size() || activeTaskCount >= maxTasks) {
			return;
		}

		EpubFileBlock block = downloadQueue.get(activeTaskCount);

		// ローダー起動
		FileDownloader loader = new FileDownloader(this, url, outputFile, new DownloadListener(block));

		// The listener created above owns this block. Its callbacks update the counters and start
		// the next download.
		loader.startInBackground(block.row, block.column, block.level);

		DebugLog.log(TAG + " Start task (%s) : %d;", block.mode, block.row);
	}

	class DownloadListener implements FileDownloader.DownloadListener {
		private EpubFileBlock block;

		public DownloadListener(EpubFileBlock block) {
			this.block = block;
		}

		@Override
		public void onDownloadStart(FileDownloader loader) {
			// The task is counted only once the loader reports a start, not when startNextDownload
			// creates the loader.
			runningBlocks.add(block);
			activeTaskCount++;
		}

		@Override
		public void onDownloadProgress(FileDownloader loader, long receivedBytes, long maxBytes) {
			// A pending cancel request stops this loader and is then cleared, so one request
			// cancels one loader.
			if (cancelRequested) {
				loader.cancel(false);
				cancelRequested = false;
			}

			if (listener != null) {
			}
		}

		@Override
		public void onDownloadSuccess(FileDownloader loader) {
			DebugLog.log(TAG + " Task success : %d;", block.row);
			activeTaskCount--;
			runningBlocks.remove(block);
			downloadQueue.remove(block);

			// The block leaves pendingBlocks only on success, so a failed block stays pending and
			// can be picked up again.
			removePendingBlock(block.row);

			if (listener != null) {
				listener.onBlockLoaded(block);
			}

			//次のタスクを実行
			startNextDownload();

			// reset cancel event flag
			if (CollectionUtils.isEmpty(downloadQueue)) {
				// Once nothing is queued, any leftover cancel request is dropped so it cannot
				// cancel a later download.
				cancelRequested = false;
			}

		}

		@Override
		public void onDownloadFailure(FileDownloader loader, Exception ex) {
			activeTaskCount--;
			runningBlocks.remove(block);
			downloadQueue.remove(block);
			if (listener != null) {
				listener.onFailure(ex);
			}

			//次のタスクを実行
			if (!CollectionUtils.isEmpty(downloadQueue)) {
				// Unlike success, a failure continues only while blocks remain queued, so
				// pendingBlocks is not consulted after a failed download.
				startNextDownload();
			}

			if (CollectionUtils.isEmpty(downloadQueue)) {
				cancelRequested = false;
			}

		}

		@Override
		public void onDownloadException(FileDownloader loader, Exception ex) {
			activeTaskCount--;
			runningBlocks.remove(block);
			downloadQueue.remove(block);
			if (listener != null) {
				listener.onException(ex);
			}

			//次のタスクを実行
			if (!CollectionUtils.isEmpty(downloadQueue)) {
				startNextDownload();
			}

			if (CollectionUtils.isEmpty(downloadQueue)) {
				cancelRequested = false;
			}
		}

		@Override
		public void onDownloadCancel(FileDownloader loader) {
			// Cancellation goes on to startNextDownload unconditionally, as success does, so the
			// next pending block may start.
			activeTaskCount--;
			runningBlocks.remove(block);
			downloadQueue.remove(block);
			if (listener != null) {
			}

			//次のタスクを実行
			startNextDownload();

			if (CollectionUtils.isEmpty(downloadQueue)) {
				cancelRequested = false;
			}
		}

	}

	/**
	 * A block is valid when both indices are non-negative and column is at least row. For example,
	 * row 2 with column 5 passes, while row 5 with column 2 fails.
	 */
	public static boolean isValidBlock(EpubFileBlock block) {
		if (block == null) {
			return false;
		}
		return block.row >= 0 && block.column >= 0 && block.column >= block.row;
	}

	public interface EPubRangeLoadListener {
		void onBlockLoaded(EpubFileBlock block);

		void onFailure(Exception ex);

		void onException(Exception ex);
	}

}
