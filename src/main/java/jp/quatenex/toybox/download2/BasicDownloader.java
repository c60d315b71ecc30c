/*
 * Runs one download-and-decode cycle. fetch asks the DownloadManager for a task and lets it
 * download. It then decodes either the file the task produced or the task's live stream through
 * the StreamConverter. The cache manager, task manager and decoder must be injected through the
 * setters before fetch, or it throws IllegalStateException. cancel may arrive from another thread:
 * it marks this object canceled and releases the in-flight task. fetch checks that flag between
 * steps and turns failures after a cancel into CancelException.
 */
package jp.quatenex.toybox.download2;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import jp.quatenex.toybox.LogFactory;
import jp.quatenex.toybox.system.LogLevel2;
import jp.quatenex.toybox.system.Logger2;
import jp.quatenex.toybox.download.CacheState;
import jp.quatenex.toybox.download.Fetcher;
import jp.quatenex.toybox.cancel.CancelException;
import jp.quatenex.toybox.cancel.CancelableBase;
import jp.quatenex.toybox.cancel.CancelableInputStream;
import jp.quatenex.toybox.util.io.IoUtil;

public class BasicDownloader<P, R> 
	extends CancelableBase
	implements Fetcher<P, R> {

	/** 로거 객체 */
	protected final Logger2 logger = LogFactory.getLogger();

	protected final String url;
	protected final P key;
	protected final CacheState policy;
	
	protected DownloadManager<P> taskManager;
	protected CacheFileManager<P> cacheManager;
	protected StreamConverter<P, R> decoder;
	
	/**
	 * Written by fetch and read by cancel on another thread; volatile so cancel sees the task that
	 * is currently in flight.
	 */
	private volatile DownloadTask2<P> currentTask;	// 진행 중인 다운로드 태스크.

	/**
	 * When set during a canceled fetch, both the cache file and the temp file for the URL are
	 * removed before the exception is rethrown.
	 */
	protected volatile boolean cacheWritten = false;
	
	/**
	 * Stays -1 until a pass reaches the length step; after that it holds the length the task
	 * reported.
	 */
	private volatile long contentLength = -1;

	
	public BasicDownloader(final String url, final P key) {
		
		this.url = url;
		this.key = key;
		
		// This constructor sets no policy, so createTask receives null for downloaders built this
		// way.
		policy = null;
	}
	
	@Override
	public void cancel() {
		
		if (logger.isLoggable(LogLevel2.VERBOSE)) {
			logger.verboseFormat("[{0}] cancel().\n > url={1}\n > hash={2}", "BasicDownloader", url, hashCode());
		}
		super.cancel();
		
		//다운로드 중단명령..
		final DownloadTask2<P> task = currentTask;
		// Read into a local first, so a concurrent finally block that nulls currentTask cannot
		// cause a NullPointerException between the check and the release.
		if (task != null) {
			taskManager.release(task);
		}
	}
	
	public final R fetch() throws CancelException, Exception, OutOfMemoryError {
		
		//전제조건을 확인.
        if (cacheManager == null) {
            throw new IllegalStateException("CacheFileManager isn't initialized.");
        } else if (taskManager == null) {
            throw new IllegalStateException("FileDownloadTaskManager isn't initialized.");
        } else if (decoder == null) {
            throw new IllegalStateException("Decoder isn't initialized.");
        }

        
		if (logger.isLoggable(LogLevel2.VERBOSE)) {
			logger.verboseFormat("[{0}] download() starts.\n > url={1}\n > hash={2}", "BasicDownloader", url, hashCode());
		}
		
        R result;
        boolean connectionRetried = false;   // 끊어진 연결로 재시도했는지 여부.
        int reloadableCache = 0;      // 손상된 캐시로 재시도했는지 여부.
        
        while (true) {
            try {
            	// Each pass gets a fresh task; the finally block below closes and clears it before
            	// any retry or exit, including on continue.
            	currentTask = taskManager.createTask(url, key, policy);
            	// Cancellation is checked after each blocking step, so a canceled fetch stops
            	// before it decodes.
            	checkCanceled();
            	
            	//다운로드 시작.
            	taskManager.download(currentTask);
            	checkCanceled();
            	
                final File file = currentTask.getFile();
                final InputStream in = currentTask.getStream();
                
                if (file != null) {
                	if (file.isFile()) {
                		
                		// File results get one extra attempt on IOException inside
                		// decodeWithRetry.
                		result = decodeWithRetry(file);
                		checkCanceled();
                		
                		if (result == null && !allowsEmptyResult()) {
                			// Only the first null decode deletes the cache entry and loops. On the
                			// next pass a null result falls through to the check below and throws
                			// DownloadTimeoutException.
                			if (reloadableCache == 0) {
                				if (logger.isLoggable(LogLevel2.VERBOSE)) {
                					logger.verboseFormat("(!) [{0}] Cache file corruption. Delete & retry.\n > url={1}\n > hash={2}", "BasicDownloader", url, hashCode());
                				}
                				cacheManager.deleteCacheFile(url, key);  //손상된 캐시 파일 삭제.
                				reloadableCache = 1;
                				continue;
                			}
                		}
                	} else {
                		// A file reference that no longer points to a regular file is treated like
                		// a failed decode.
                		result = null;
                	}
                	
                } else if (in != null) {
                	
                	//디코딩을 끝낸다.
                    result = decode(in);
                    
                } else {
                	//이곳은 이상상태임
                    if (logger.isLoggable(LogLevel2.WARN)) {
                        logger.warnFormat("[{0}] download() illegal state.\n > url={1}\n > hash={2}", "BasicDownloader", url, hashCode());
                    }
                    
                    result = null;
                }
                
                // Updated for all three branches, even when the result is null and the next check
                // throws.
                contentLength = currentTask.getLength();
                
            	checkCanceled();
            	// A null result is reported as a timeout unless allowsEmptyResult permits it.
            	if (result == null && !allowsEmptyResult()) {
            		
            		throw new DownloadTimeoutException();
            	}
            	
                
        		if (logger.isLoggable(LogLevel2.VERBOSE)) {
        			logger.verboseFormat("[{0}] download() OK.\n > url={1}\n > hash={2}", "BasicDownloader", url, hashCode());
        		}
        		
        		break;
        		
            } catch (final OutOfMemoryError e) {
            	
        		if (logger.isLoggable(LogLevel2.VERBOSE)) {
        			logger.verboseFormat("[{0}] download() OOM.\n > url={1}\n > hash={2}", "BasicDownloader", url, hashCode());
        		}
        		// Errors skip the cache cleanup and cancel wrapping below and propagate unchanged.
        		throw e;
        		
			} catch (final Exception e) {
            	
                // A reset connection gets exactly one more pass; a second reset is handled like
                // any other exception.
                if (e instanceof SocketResetException && !connectionRetried) {
                	
            		if (logger.isLoggable(LogLevel2.VERBOSE)) {
            			logger.verboseFormatWithThrowable(e, "(!) [{0}] Stale conn. Retry.\n > url={1}\n > hash={2}", "BasicDownloader", url, hashCode());
            		}
                    connectionRetried = true;
                    continue;
                }
                
                //취소된 경우에는 CancelException으로 감싼다.
                final Exception outer;
                // canceled is the flag inherited from CancelableBase and set by cancel.
                if (!canceled) {
                	
                    outer = e;
                    
                }else {
                	
                    if (cacheWritten) {
                    	
                        cacheManager.removeFile(url, key);
                    }
                    
                    // After a cancel, every exception becomes a CancelException so callers see one
                    // type; an existing CancelException is not wrapped twice.
                    if (!(e instanceof CancelException)) {
                        outer = new CancelException(e);
                        
                    } else {
                        outer = e;
                    }
                }
                
        		if (logger.isLoggable(LogLevel2.VERBOSE)) {
        			logger.verboseFormatWithThrowable(outer, "[{0}] download() exception.\n > url={1}\n > hash={2}", "BasicDownloader", url, hashCode());
        		}
                throw outer;
                
            } finally {
            	
            	//다운로드 태스크를 종료.
                if (currentTask != null) {
                	
                    // Ends the task normally here; the interrupting path is cancel.
                    currentTask.closeStream();
                    // Clearing it tells a later cancel that there is no task left to release.
                    currentTask = null;
                }
            }
        }
        
        return result;
    }
    
    //취소가 가능한 스트림으로 파일을 연다.
    protected InputStream openStream(final File file) throws FileNotFoundException {
    	
        // Buffered file stream, wrapped with this downloader as its Cancelable.
        return new CancelableInputStream(new BufferedInputStream(new FileInputStream(file)), this);
    }
    
    
    private R decodeFile(final File file) throws FileNotFoundException, Exception {
        InputStream in = null;
        
        try {
        	
            in = openStream(file);
            return decode(in);

        } finally {
            // The stream is closed quietly even when decoding throws, so a failed attempt leaves
            // no handle open for the retry.
            IoUtil.closeQuietly(in);
        }
    }
    
    
    //디코딩 시작.
    protected R decode(final InputStream in) throws Exception {
        
        // Results from the stream branch come straight here, without the retry or the
        // corrupt-cache handling used for files.
        return decoder.convert(in);
    }
    
    /**
     * Retries once on IOException: a second IOException propagates, and any other exception
     * escapes on the first attempt.
     */
    private R decodeWithRetry(final File file) throws FileNotFoundException, Exception {
        boolean retried = false;
        while (true) {
            try {
                return decodeFile(file);
                
            } catch (final IOException e) {
                
                if (retried) throw e; 
                
                retried = true;
                if (logger.isLoggable(LogLevel2.VERBOSE)) {
                    logger.verboseFormatWithThrowable(e, "[{0}] innerDecode() fail. retry.\n > url={1}\n > hash={2}", "BasicDownloader", url, hashCode());
                }
            }
        }
    }
    
    public void setDecoder(final StreamConverter<P, R> decoder) {
        
        this.decoder = decoder;
    }
    
    public final void setCacheManager(final CacheFileManager<P> manager) {
        
        this.cacheManager = manager;
    }
    

    public final void setTaskManager(final DownloadManager<P> manager) {
    	
        this.taskManager = manager;
    }
	
    //결과가 null이어도 되는지 여부. 기본은 false.
    protected boolean allowsEmptyResult() {
    	
    	// Subclasses return true to accept null results; this skips both the delete-and-reload
    	// pass and the timeout exception.
    	return false;
    }
}
