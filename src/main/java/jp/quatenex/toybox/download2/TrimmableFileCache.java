/*
 * Extends the base file cache with trimming driven by a GarbageCollector built over the cache
 * directory. Lookups refresh a file's modification time, and creates and deletes keep the
 * collector's file count in step. getStorageState starts a trim when the count reaches the
 * configured capacity, or whenever storage is not in the normal state.
 */
package jp.quatenex.toybox.download2;

import java.io.File;
import java.io.IOException;

public class TrimmableFileCache<P> extends BaseFileCache<P> {

	public static final CacheConfig config = new CacheConfig();

	/**
	 * Field initializers run after super(namespace), so the directory path is already available
	 * here.
	 */
	final GarbageCollector trimState = new GarbageCollector(super.getDirectoryPath(), config);
	

	public TrimmableFileCache(final String namespace) {
		
		super(namespace);
	}
	

	@Override
	public final int getStorageState() {
		
		final int chkState = super.getStorageState();
		if (chkState == 0) {
			final GarbageCollector state = trimState;
			//파일 수가 한도에 이르면 트리밍한다.
			if (state.config.cacheCapacity <= state.getFileCount()) {
				state.start();
			}
			
		} else {
			trimState.start();
		}
		return chkState;
	}
	
	@Override
	public final boolean deleteCacheFile(final String url, final P key) throws IOException {
		final File f = findFile(url, key);
		if (f == null || !f.isFile()) {
			return true;
		}
		boolean res = f.delete();
		if (!res) {
			return res;
		}
		// A negative count is left as it is; only a non-negative count is adjusted on delete and
		// create.
		if (trimState.fileCount >= 0) {
			trimState.fileCount--;
		}
		
		return true;
	}
	
	@Override
	public final File findFile(final String url, final P key) throws IOException {
		
		final File file = super.findFile(url, key);
		if (file != null) {
			file.setLastModified(System.currentTimeMillis());
		}
		return file;
	}
	
	
	@Override
	public final File createFile(final String url, final P key) throws IOException {
		
		final File file = super.createFile(url, key);
		if (trimState.fileCount >= 0) {
			trimState.fileCount++;
		}
		
		return file;
	}
	
	@Override
	public final String getDirectoryPath() {
		
		return super.getDirectoryPath();
	}
	
	@Override
	protected final File getDirectory() throws IOException {
		
		return super.getDirectory();
	}
}
