/*
 * Downloads an image from a URL on a background thread and, back on the main thread, stores the
 * bytes in the notification database under that URL and notification id. doInBackground reads the
 * whole response into memory. onPostExecute inserts it only when the download produced a non-null
 * result.
 */
package jp.quatenex.common.android.notice.notification;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import jp.quatenex.common.android.notice.LineNoticeConfig;
import jp.quatenex.common.android.notice.commons.CustomAsyncTask;
import jp.quatenex.common.android.notice.commons.LogObject;
import jp.quatenex.common.android.notice.commons.StringUtils;
import jp.quatenex.common.android.notice.notification.db.NotificationPrefDBHelper;

/**
 * 배너 이미지를 다운로드하여 DB에 저장하는 태스크
 */
public class ImageDownloadTask extends CustomAsyncTask<Void, Void, byte[]> {
	private static LogObject log = new LogObject("LAN-ImageDownloadTask");
	
	/**
	 * Both fields are set once in the constructor and read by both the background read and the
	 * main-thread insert.
	 */
	String imageUrl;
	long notiId;
	
	public ImageDownloadTask(String imageUrl, long notiId) {
		this.imageUrl = imageUrl;
		this.notiId = notiId;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	@Override
	protected byte[] doInBackground(Void... params) {
		return downloadImage();
	}
	
	@Override
	protected void onPostExecute(byte[] img) {
		// A null result skips the insert, so nothing is stored when the URL is empty, malformed or
		// the download failed.
		if (img != null) {
			NotificationPrefDBHelper db = new NotificationPrefDBHelper(LineNoticeConfig.getContext());
			db.insertBannerImg(imageUrl, notiId, img);
			
		}
		super.onPostExecute(img);
	}
	
	private byte[] downloadImage() {
		log.info("downloadImage imageUrl:" + imageUrl);
		// An empty URL returns before any timing or network work.
		if (StringUtils.isEmpty(imageUrl)) return null;
		
		long beforeStartTime = System.currentTimeMillis();
		
		// The read buffer is 1 MiB, and each read appends only the count bytes it returned to the
		// output.
		final int IO_BUFFER_SIZE = (1024 * 1024) * 1;
		byte[] resultBytes = null;
		HttpURLConnection urlConnection = null;
		BufferedInputStream in = null; 
		ByteArrayOutputStream out = null; 
		try {
			String cleansedUrl  = imageUrl.trim();
			urlConnection = (HttpURLConnection) new URL(cleansedUrl).openConnection();
			in = new BufferedInputStream(urlConnection.getInputStream());
			
			out = new ByteArrayOutputStream();
			byte[] reads = new byte[IO_BUFFER_SIZE];
			int count;
			// The loop stops when read returns -1 at end of stream; a zero-length read also ends
			// it.
			while ((count = in.read(reads)) > 0) {
				out.write(reads, 0, count);
			}
			resultBytes = out.toByteArray();
		} catch (final MalformedURLException e) {
			// 잘못된 URL이면 null을 반환한다.
		} catch (final IOException e) {
			// 다운로드 실패 시 null을 반환한다.
		} finally {
			// Streams and the connection are released whether or not an exception was caught.
			// resultBytes stays null unless the copy loop finished.
			if (out != null) try { out.close(); } catch (IOException e) { }
			if (in != null) try { in.close(); } catch (IOException e) { }
			if (urlConnection != null) urlConnection.disconnect();
		}
		if (LineNoticeConfig.isDebug()) {
			log.info("downloadImage time:" + (System.currentTimeMillis() - beforeStartTime));
		}
		return resultBytes;
	}
	
}
