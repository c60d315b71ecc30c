package jp.quatenex.toybox.download2;

import java.io.File;
import java.io.InputStream;

import jp.quatenex.toybox.download.CacheState;
import jp.quatenex.toybox.cancel.CancelableBase;

/**
 * 다운로드 한 건의 상태(스레드, 파일, 스트림)를 보관한다.
 * 
 * @param <P>
 */
public class DownloadTask<P> extends CancelableBase implements DownloadTask2<P> {

	protected volatile Thread thread;
	protected volatile Downloader<P> downloader;
	
	protected volatile InputStream stream;
	protected volatile File file;
	
	protected final CacheState policy;
	protected final P key;
	
	protected final String url;
	
	protected volatile long size = -1;
	
	public DownloadTask(final String url, final P key, final CacheState policy) {
		super();
		this.url = url;
		this.key = key;
		this.policy = policy;
		// The creating thread is recorded so cancel can interrupt it.
		thread = Thread.currentThread();
	}
	
	//취소 -- 다운로더를 취소하고 스레드를 깨운다.
	@Override
	public final void cancel() {
		super.cancel();
		release(true);
	}
	
	//정상 종료 시 리소스를 해제한다.
	@Override
	public final void closeStream() {
		
		release(false);
	}
	
	@Override
	public final CacheState getPolicy() {
		
		return policy;
	}
	
	@Override
	public final File getFile() {

		return file;
	}
	
	@Override
	public final InputStream getStream() {

		return stream;
	}
	
	@Override
	public final P getKey() {
		
		return key;
	}
	
	@Override
	public final String getUrl() {
		
		return url;
	}
	
	//전송컨탠트 랭쓰 얻기..
	@Override
	public final long getLength() {
		
		return size;
	}

	
	
	@Override
	public final void setFile(final File file) {
		this.file = file;
		// Size comes from the file only when it exists; otherwise the previous value, initially
		// -1, stays.
		if (file != null && file.isFile()) {
			size = file.length();
		}
	}
	
	@Override
	public final void setDownloader(final Downloader<P> downloader) {
		
		this.downloader = downloader;
	}
	
	@Override
	public final void setStream(final InputStream stream) {
		
		this.stream = stream;
		// The downloader must be set before the stream, or size keeps its previous value.
		if (downloader != null) {
			size = downloader.getContentLength();
		}
	}
	
	
	/**
	 * Fields are swapped out under the lock, so when cancel and closeStream race only one call sees
	 * the downloader and stream. Later calls find nulls and only clear the file.
	 */
	private void release(final boolean cancel) {
		
		Thread t;
		Downloader<P> ob;
		InputStream is;
		
		//참조를 로컬로 옮기고 필드는 비운다.
		synchronized (this) {
			t = thread;
			thread = null;
			ob = downloader;
			downloader = null;
			is = stream;
			stream = null;
		}
		
		file = null;
		
		if (cancel) {
			if (ob != null) {
				ob.cancel();
				ob.close(is);
			}
			if (t != null) {
				//스레드 깨우기.
				t.interrupt();
			}
			
		} else {
			if (ob!=null) {
				ob.close(is);
			}
		}
	}
}
