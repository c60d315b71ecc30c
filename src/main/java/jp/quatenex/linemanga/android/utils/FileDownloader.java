/*
 * Downloads a URL to a file over a shared OkHttp client in one of two modes. It can resume into a
 * sibling ".TMP" file that is renamed onto the target once its size matches, or write one
 * requested byte range straight into the target at its offset. start runs the work on the calling
 * thread and rethrows a failure, while startInBackground runs the same path on AsyncTask's thread
 * pool and reports outcomes only through DownloadListener. Both go through resumeDownload or
 * downloadRange, then fetchToTempFile or fetchToFile, which share execute and the call, canceled
 * and byte-count fields. cancel may be called from another thread while the copy loop runs.
 */
package jp.quatenex.linemanga.android.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.network.ApiInterceptor;
import jp.quatenex.linemanga.android.setting.AppConfig;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/*
 * OkHttpを使っている。
 * 
 * 実装している機能は、
 * - ファイルダウンロード
 * - バイト数指定ダウンロード
 * - ダウンロードの中断
 * - サイズの取得（Head）
 */
public class FileDownloader {

	/**
	 * Lets the copy loops report bytes without knowing the thread: start forwards straight to the
	 * listener, while startInBackground goes through publishProgress.
	 */
	interface ProgressUpdateListener {
		void onProgress(long downloaded, long total);
	}

	/**
	 * ダウンロードの状況を受け取るためのリスナ。
	 */
	public interface DownloadListener {
		void onDownloadStart(FileDownloader task);
		void onDownloadProgress(FileDownloader task, long value, long max);
		void onDownloadSuccess(FileDownloader task);
		void onDownloadFailure(FileDownloader task, Exception e);
		void onDownloadCancel(FileDownloader task);
		void onDownloadException(FileDownloader task, Exception e);
	}

	/**
	 * No-op listener used when the constructor gets null, so listener calls need no null checks.
	 */
	class DefaultDownloadListener implements DownloadListener {

		@Override public void onDownloadStart(FileDownloader task) {}
		@Override public void onDownloadProgress(FileDownloader task, long value, long max) {}
		@Override public void onDownloadSuccess(FileDownloader task) {}
		@Override public void onDownloadFailure(FileDownloader task, Exception e) {}
		@Override public void onDownloadCancel(FileDownloader task) {}
		@Override public void onDownloadException(FileDownloader task, Exception e) {}
	}

	private Context context;
	public String url;
	public File targetFile;
	public long totalBytes;
	public DownloadListener listener;

	private Call call;
	public File tempFile;
	/**
	 * Byte offset where fetchToFile starts writing in the target; set by start and
	 * startInBackground.
	 */
	private int rangeStart;
	private int rangeEnd;
	/**
	 * Bytes received so far; in resume mode it starts at the temp file length, so progress counts
	 * the part already on disk.
	 */
	private long downloadedBytes;

	/**
	 * Set by cancel and read by the copy loops on the download thread after each read, so a
	 * canceled download returns null instead of a file.
	 */
	boolean canceled = false;

	/**
	 * Built once by buildHttpClient and shared by every instance.
	 */
	private static OkHttpClient httpClient;

	public FileDownloader(Context context, String url, File targetFile, DownloadListener listener) {
		this.context = context;
		this.listener = listener != null ? listener : new DefaultDownloadListener();
		this.url = url;
		this.targetFile = targetFile;
		// The temp file sits beside the target, so the rename in fetchToTempFile stays within one
		// directory.
		this.tempFile = new File(this.targetFile.toString() + ".TMP");

		this.canceled = false;
		this.downloadedBytes = 0;
		this.totalBytes = 0;

		DebugLog.log("%s => %s", url, targetFile);
	}

	private static OkHttpClient buildHttpClient() {
		if (httpClient != null) {
			return httpClient;
		}

		final int TIMEOUT_IN_MILLIS = 20000;

		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		builder.connectTimeout(TIMEOUT_IN_MILLIS, TimeUnit.MILLISECONDS);
		builder.readTimeout(TIMEOUT_IN_MILLIS, TimeUnit.MILLISECONDS);
		builder.writeTimeout(TIMEOUT_IN_MILLIS, TimeUnit.MILLISECONDS);
		builder.addInterceptor(new ApiInterceptor(LineManga.getUserAgent()));

		httpClient = builder.build();

		return httpClient;
	}

	/**
	 * Sends a HEAD request and returns its Content-Length; an empty URL, a network error, a
	 * missing header or a value beyond int range all give 0.
	 */
	public static int getContentLength(String url) {
		try {
			if (!TextUtils.isEmpty(url)) {
				final Request.Builder requestBuilder = new Request.Builder()
						.url(url)
						.head();
				final OkHttpClient httpClient = buildHttpClient();
				Call call = httpClient.newCall(requestBuilder.build());
				Response response = call.execute();
				String responseString = response.header("Content-Length");
				return Integer.parseInt(responseString);
			}
		} catch (IOException | NumberFormatException e) {
			if (AppConfig.debugEnabled) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * Runs the request as the current call. A reply other than 2xx is an IOException, so its
	 * error body is never written as the file.
	 */
	private Response execute(Request.Builder requestBuilder) throws IOException {
		// Kept in the field so cancel can abort this call from another thread and the copy loops
		// can poll isCanceled.
		call = buildHttpClient().newCall(requestBuilder.build());
		Response response = call.execute();
		if (!response.isSuccessful()) {
			response.body().close();
			throw new IOException("HTTP " + response.code());
		}
		return response;
	}

	/**
	 * Writes the response straight into targetFile from offset rangeStart, so separate ranges can
	 * fill one file; mode "rwd" makes each write reach storage before it returns.
	 */
	private File fetchToFile(ProgressUpdateListener listener, Request.Builder requestBuilder) throws IOException {
		final int BUFFER_SIZE = 8192;
		InputStream is = null;
		BufferedInputStream bis = null;
		RandomAccessFile fw = null;
		byte[] buffer = new byte[BUFFER_SIZE];

		IOException lastError = null;

		try {
			Response response = execute(requestBuilder);
			is = response.body().byteStream();
			bis = new BufferedInputStream(is, BUFFER_SIZE);
			fw = new RandomAccessFile(targetFile, "rwd");
			fw.seek(rangeStart);

			int readed;
			while (!call.isCanceled()) {
				readed = bis.read(buffer);
				if (readed <= 0) {
					break;
				}
				// Checked after the read, so a chunk that arrives after cancel is dropped
				// unwritten and the call is aborted.
				if (canceled) {
					call.cancel();
					break;
				}
				fw.write(buffer, 0, readed);
				downloadedBytes += readed;
				listener.onProgress(downloadedBytes, totalBytes);
			}
		} catch (OutOfMemoryError e) {
			// ダウンロードキャンセルがかかった場合は、次にキャッチされたExceptionを捨てる
			if (!canceled) {
				// An OutOfMemoryError while copying becomes an IOException, so callers need to
				// catch only one type.
				lastError = new IOException("OutOfMemoryError");
			} else {
				DebugLog.log("isCanceled() = %b catch OutOfMemoryError", canceled);
			}
		} catch (IOException e) {
			// ダウンロードキャンセルがかかった場合は、次にキャッチされたExceptionを捨てる
			if (!canceled) {
				lastError = e;
			} else {
				DebugLog.log("isCanceled() = %b catch IOException", canceled);
			}
		} finally {
			// A close failure replaces any earlier error and is kept even after cancel, so a
			// canceled download can still throw.
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					lastError = e;
				}
			}
			if (fw != null) {
				try {
					fw.close();
				} catch (IOException e) {
					lastError = e;
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					lastError = e;
				}
			}
		}

		if (lastError != null) {
			throw lastError;
		}

		// Null tells start and onPostExecute that no usable file was produced.
		if (canceled) {
			DebugLog.log("CANCEL REQUEST:%s", url);
			return null;
		} else {
			return targetFile;
		}
	}

	/**
	 * 一時ファイルへダウンロードし、サイズが一致したら保存先へリネームする。
	 */
	private File fetchToTempFile(ProgressUpdateListener listener, Request.Builder requestBuilder) throws IOException {
		final int BUFFER_SIZE = 8192;
		InputStream is = null;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		byte[] buffer = new byte[BUFFER_SIZE];

		IOException lastError = null;

		try {
			Response response = execute(requestBuilder);

			// contentLength is -1 when the server sends no length.
			long contentLength = response.body().contentLength();

			// 206なら既存の一時ファイルへ追記する
			boolean append;
			// A 206 after a resume means the body is the rest of the file: with 4000 bytes on disk
			// and 6000 returned, totalBytes grows from 4000 to 10000 and the temp file is
			// appended. Any other success code is a full body, so the counts restart and the temp
			// file is overwritten.
			if (response.code() == 206 && downloadedBytes > 0) {
				totalBytes += contentLength;
				append = true;
			} else {
				totalBytes = contentLength;
				downloadedBytes = 0;
				append = false;
			}

			is = response.body().byteStream();
			bis = new BufferedInputStream(is, BUFFER_SIZE);
			bos = new BufferedOutputStream(new FileOutputStream(tempFile, append));

			int readed;
			while (!call.isCanceled()) {
				readed = bis.read(buffer);
				if (readed <= 0) {
					break;
				}
				if (canceled) {
					call.cancel();
					break;
				}
				bos.write(buffer, 0, readed);
				downloadedBytes += readed;
				listener.onProgress(downloadedBytes, totalBytes);
			}
		} catch (OutOfMemoryError e) {
			// ダウンロードキャンセルがかかった場合は、次にキャッチされたExceptionを捨てる
			if (!canceled) {
				lastError = new IOException("OutOfMemoryError");
			} else {
				DebugLog.log("isCanceled() = %b catch OutOfMemoryError", canceled);
			}
		} catch (IOException e) {
			// ダウンロードキャンセルがかかった場合は、次にキャッチされたExceptionを捨てる
			if (!canceled) {
				lastError = e;
			} else {
				DebugLog.log("isCanceled() = %b catch IOException", canceled);
			}
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					lastError = e;
				}
			}
			if (bos != null) {
				try {
					// Flushed and closed here, before the size check below reads the temp file
					// length.
					bos.flush();
					bos.close();
				} catch (IOException e) {
					lastError = e;
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					lastError = e;
				}
			}
		}

		if (lastError != null) {
			throw lastError;
		}

		if (canceled) {
			DebugLog.log("CANCEL REQUEST:%s", url);
			return null;
		}

		// Only a temp file whose length equals totalBytes becomes the target; when contentLength
		// was -1 it never matches, so the temp file is deleted and null is returned.
		if (tempFile.exists() && tempFile.length() == totalBytes) {
			boolean check = tempFile.renameTo(targetFile);
			DebugLog.log("check:%s", check);

			if (check) {
				return targetFile;
			} else {
				DebugLog.log("rename fail:%s => %s", tempFile, targetFile);
				return null;
			}
		}

		DebugLog.log("mTmpFile:%s", tempFile);
		// The path check keeps the target itself from being deleted.
		if (tempFile.exists() && !tempFile.getAbsolutePath().equals(targetFile.getAbsolutePath())) {
			tempFile.delete();
		}

		return null;
	}

	/**
	 * 既存のTMPファイルからの追記保存。
	 * 一時ファイルが無い場合は、再度ダウンロード。
	 */
	private File resumeDownload(ProgressUpdateListener listener) throws IOException {
		final Request.Builder requestBuilder = new Request.Builder().url(url);
		// A non-empty temp file sets both counters to its length and asks for the bytes after it,
		// e.g. bytes=4000- for 4000 bytes on disk; otherwise the request has no Range and fetches
		// the whole file.
		if (tempFile.exists() && tempFile.length() > 0) {
			downloadedBytes = tempFile.length();
			totalBytes = tempFile.length();

			requestBuilder.addHeader("Range", String.format("bytes=%d-", downloadedBytes));
		}
		return this.fetchToTempFile(listener, requestBuilder);
	}

	private File downloadRange(ProgressUpdateListener listener, int start, int end) throws IOException {
		// Example: start 0 and end 1000 send bytes=0-1000 and report a total of 1000 in progress
		// callbacks.
		totalBytes = end - start;

		final Request.Builder requestBuilder = new Request.Builder().url(url);
		requestBuilder.addHeader("Range", String.format("bytes=%d-%d", start, end));

		return this.fetchToFile(listener, requestBuilder);
	}

	/**
	 * Blocks on network I/O in the calling thread; if start or end is -1, the download resumes
	 * through the temp file instead of fetching a range.
	 */
	public final void start(int start, int end) throws IOException {
		rangeStart = start;
		rangeEnd = end;
		canceled = false;

		listener.onDownloadStart(this);

		File resultFile = null;
		IOException lastError = null;

		try {
			if (start == -1 || end == -1) {
				resultFile = resumeDownload(new ProgressUpdateListener() {
					@Override
					public void onProgress(long downloaded, long total) {
						listener.onDownloadProgress(FileDownloader.this, downloaded, total);
					}
				});
			} else {
				resultFile = downloadRange(new ProgressUpdateListener() {
					@Override
					public void onProgress(long downloaded, long total) {
						listener.onDownloadProgress(FileDownloader.this, downloaded, total);
					}
				}, start, end);
			}
		} catch (IOException e) {
			lastError = e;
			if (AppConfig.debugEnabled) {
				e.printStackTrace();
			}
		}

		// Cancel wins over a result; a null result without an exception, such as a size mismatch
		// or a failed rename, reports failure with a null error and returns normally.
		if (canceled) {
			listener.onDownloadCancel(this);
		} else if (resultFile != null) {
			listener.onDownloadSuccess(this);
		} else {
			listener.onDownloadFailure(this, lastError);
			if (lastError != null) {
				throw lastError;
			}
		}
	}

	/**
	 * Same paths as start, but on AsyncTask's thread pool; the executor may refuse the task with
	 * RejectedExecutionException.
	 */
	public final void startInBackground(final int start, final int end, int priority) throws RejectedExecutionException {
		// Thread priorities run from 1 to 10; anything outside falls back to 5. It is applied to
		// the download thread.
		if (priority <= 0 || priority > 10) { 
			priority = 5;
		}
		final int threadPriority = priority;

		rangeStart = start;
		rangeEnd = end;
		canceled = false;

		AsyncTask<Void, Long, File> downloadTask = new AsyncTask<Void, Long, File>() {
			private Exception failure;

			@Override
			protected void onPreExecute() {
				listener.onDownloadStart(FileDownloader.this);
			}

			@Override
			protected File doInBackground(Void... params) {
				Thread.currentThread().setPriority(threadPriority);
				File resultFile = null;

				try {
					if (start == -1 || end == -1) {
						resultFile = resumeDownload(new ProgressUpdateListener() {
							@Override public void onProgress(long downloaded, long total) {
								publishProgress(new Long[]{downloaded, total});
							}
						});
					} else {
						resultFile = downloadRange(new ProgressUpdateListener() {
							@Override public void onProgress(long downloaded, long total) {
								publishProgress(new Long[]{downloaded, total});
							}
						}, start, end);
					}
				} catch (Exception e) {
					// Any Exception, not only IOException, is kept and reported through
					// onDownloadException rather than thrown.
					failure = e;
					if (AppConfig.debugEnabled) {
						e.printStackTrace();
					}
				}

				return resultFile;
			}

			@Override
			protected void onProgressUpdate(Long... values) {
				long downloaded = values[0];
				long total = values[1];
				listener.onDownloadProgress(FileDownloader.this, downloaded, total);
			}

			@Override
			protected void onPostExecute(File result) {
				// Runs on the main thread; an exception is reported before cancel is checked, so
				// an error kept after cancel still reaches onDownloadException, and a null result
				// with no exception gives onDownloadFailure with null.
				if (failure != null) {
					listener.onDownloadException(FileDownloader.this, failure);
				} else if (canceled) {
					listener.onDownloadCancel(FileDownloader.this);
				} else if (result != null) {
					listener.onDownloadSuccess(FileDownloader.this);
				} else {
					listener.onDownloadFailure(FileDownloader.this, null);
				}
			}
		};
		downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Deleting the temp file makes the next resume start from zero.
	 */
	public final void cancel(boolean clearTempFile) {
		// 即座にキャンセルする
		if (call != null) {
			call.cancel();
		}
		// 一時ファイルを削除する
		if (clearTempFile && tempFile != null && tempFile.exists()) {
			tempFile.delete();
		}
		// 次のループでもキャンセルする
		canceled = true;
	}

}
