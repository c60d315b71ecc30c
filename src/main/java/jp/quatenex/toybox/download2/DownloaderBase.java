/*
 * Factory base that lazily builds and shares the parts a download needs under one cache namespace.
 * The constructor prefixes the namespace with the root name, and that path keys the
 * TrimmableFileCache created on first use. getTaskManager wires that cache manager and this
 * factory into a FileDownloadTaskManager. The task manager can then call createDownloader to get
 * FileDownloader2 instances that share one HTTP executor. Subclasses supply the stream decoder
 * through createDecoder.
 */
package jp.quatenex.toybox.download2;

import java.io.File;

import jp.quatenex.toybox.LogFactory;
import jp.quatenex.toybox.common.net.SimpleHttpExecutor;
import jp.quatenex.toybox.system.Logger2;
import jp.quatenex.toybox.util.http.HostResolver;
import jp.quatenex.toybox.util.http.ToyboxHttpClient;
import jp.quatenex.toybox.common.text.StringBuilderPool;
import jp.quatenex.toybox.download.CacheState;

//이름은 캐시 경로의 기본 네임이다.
public abstract class DownloaderBase<P, R> implements DownloaderFactory<P> {

	protected final Logger2 logger = LogFactory.getLogger();
	protected final String namespace;
	protected final HostResolver dnsResolver;
	

	private volatile StreamConverter<P, R> decoder;
	private volatile DownloadManager<P> taskManager;
	private volatile CacheFileManager<P> cacheManager;
	private volatile ToyboxHttpClient executor;
	

	public DownloaderBase(final String namespace) {
		super();
		// Null or empty namespaces are rejected, so the cache path never ends at the root name
		// alone.
		if (namespace == null || namespace.length() == 0) {
			throw new IllegalArgumentException("Name space is empty.");
		}
		
		final StringBuilder sb = StringBuilderPool.getInstance().obtain();
		
		// getRootName runs during construction, before subclass field initializers, so an override
		// must not depend on subclass fields. With the default root and namespace images, the path
		// is toybox/images where the separator is /.
		sb.append(getRootName());
		sb.append(File.separatorChar);
		sb.append(namespace);
		final String path = sb.toString();
		StringBuilderPool.getInstance().recycle(sb);
		this.namespace = path;
		// No resolver is set here, so null goes to both the executor and each downloader.
		dnsResolver = null;
	}
	
	@Override
	public final Downloader<P> createDownloader(final String url, final P key, final CacheState policy) {
		
		final FileDownloader2<P> downloader = new FileDownloader2<P>(url, key, policy);
		// Double-checked under the object lock, so every downloader from this factory shares one
		// executor; the field is volatile, which makes the check outside the lock valid.
		if (executor == null) {
			synchronized (this) {
				if (executor == null) {
					executor = new SimpleHttpExecutor(dnsResolver);
				}
			}
		}
		
		downloader.setHttpClient(executor);
		downloader.setDnsResolver(dnsResolver);
		
		return downloader;
	}

	protected final StreamConverter<P, R> getDecoder() {
		
		if (decoder == null) {
			decoder = createDecoder();
		}
		return decoder;
	}

	protected final CacheFileManager<P> getCacheManager() {
		
		if (cacheManager == null) {

			synchronized (this) {
				if (cacheManager == null) {
					// 캐쉬 매니저 생성.
					cacheManager = new TrimmableFileCache<P>(namespace);
				}
			}
		}
		
		return cacheManager;
	}

	protected final DownloadManager<P> getTaskManager() {
		
		if (taskManager == null) {
			final FileDownloadTaskManager<P> manager = new FileDownloadTaskManager<P>();
			
			// The cache manager is resolved first, so the task manager uses the same instance this
			// factory holds.
			manager.setCacheFileManager(getCacheManager());
			manager.setDownloaderFactory(this);
			taskManager = manager;
		}
		return taskManager;
	}

	
	protected String getRootName() {
		
		return "toybox";
	}
	
	protected abstract StreamConverter<P, R> createDecoder();
}
