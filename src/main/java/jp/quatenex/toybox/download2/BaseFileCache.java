/*
 * Maps download URLs to files in a per-namespace cache directory and handles the life of each
 * file. getCacheKey builds the final path from the directory path plus a name derived from the
 * URL. getPartialFile gives the same name with a .tmp suffix: a download writes into that
 * temporary file, then createFile renames it into place. findFile and deleteCacheFile work on the
 * final path, while removeFile clears both files. getStorageState reports whether external storage
 * is mounted and has enough free room.
 */
package jp.quatenex.toybox.download2;

import java.io.File;
import java.io.IOException;

import jp.quatenex.toybox.LogFactory;
import jp.quatenex.toybox.common.io.FileUtil;
import jp.quatenex.toybox.system.DiskSpace;
import jp.quatenex.toybox.system.ExternalStorage;
import jp.quatenex.toybox.common.text.StringBuilderPool;

public class BaseFileCache<P> implements CacheFileManager<P> {
	
	protected final String namespace;
	
	
	public BaseFileCache(final String namespace) {
		
		this.namespace = namespace;
	}
	
	
	// 0: 정상, 1: 외부 저장소 없음, 2: 여유 공간 부족(5MB 미만)
	protected static int checkStorageState() {
		
		if (!ExternalStorage.isMounted()) {
			return 1;
		}

		final String storagePath = ExternalStorage.getDirectory()
				.getAbsolutePath();
		// 5 MB is 5,242,880 bytes; anything below that returns 2 even when storage is mounted.
		if (DiskSpace.availableBytes(storagePath) < (1024 * 1024 * 5)) {
			return 2;
		}

		return 0;
	}
	
	
	@Override
	public int getStorageState() {
		
		return checkStorageState();
	}

	
	@Override
	public boolean deleteCacheFile(final String url, final P key) throws IOException {
		
		final File file = new File(getCacheKey(url));
		//만약 파일이 있다면 지워버린다.
		if (file.isFile()) {
			return file.delete();
		}
		// A missing file counts as success, so deleting the same entry twice returns true both
		// times.
		return true;
	}
	

	/** 캐시 파일과 임시 파일을 삭제한다. */
	@Override
	public final boolean removeFile(final String url, final P key) {
		
		// res stays false if resolving the temp file throws, for example when the cache directory
		// is missing, even though the cache file may already be gone.
		boolean res = false;
		boolean cacheRemoved;
		
		//캐쉬된 파일들 삭제.
		try {
			cacheRemoved = deleteCacheFile(url, key);
			
		} catch (final Exception e) {
			LogFactory.getLogger().verboseWithStack(e);
			cacheRemoved = false;
		}
		
		try {
			//임시 파일 삭제.
			final File file = getPartialFile(url);
			// The result is true only when the cache deletion succeeded and the temp file was
			// either absent or deleted; the temp delete is still attempted after a failed cache
			// delete.
			res = file.isFile() ? file.delete() & cacheRemoved : cacheRemoved;
		} catch (final Exception e) {
			LogFactory.getLogger().verboseWithStack(e);
		}
		
		return res;
	}

	public String getDirectoryPath() {
		
		return FileUtil.getDirectoryPath(namespace);
	}


	@Override
	public File findFile(final String url, final P key) throws IOException {
		
		final File file = new File(getCacheKey(url));
		// A directory sitting at the cache path also yields null, so callers only ever receive
		// regular files.
		if (file.isFile()) {
			return file;
		}
		
		return null;
	}
	
	
	/** 캐시 디렉토리 경로/해시 포맷의 파일 경로를 생성한다. */
	@Override
	public final String getCacheKey(final String str) {
		
		final StringBuilder sb = StringBuilderPool.getInstance().obtain();
		sb.append(getDirectoryPath());
		sb.append(File.separatorChar);
		sb.append(fileNameFor(str));
		
		final String s = sb.toString();
        StringBuilderPool.getInstance().recycle(sb);
		
        return s;
	}
	
	
    /**
     * 
     * 이 함수로 얻어진 파일은 .tmp 확장자를 가진 임시 파일이다. 다운로드에 사용한 이후에는 캐시 엔트리가 되어야 한다. 
     * 
     * @param url
     * @return
     * @throws IOException
     */
    @Override
    public final File getPartialFile(final String url) throws IOException {
        
        // Unlike getCacheKey, this goes through getDirectory, so it throws IOException when the
        // namespace does not resolve to an existing directory.
        return new File(getDirectory(), tempNameFor(url));
    }
    
    
    /**
     * 
     * .tmp라는 확장자를 가진파일을 캐시 파일 이름으로 리네임한다.
     */
    @Override
    public File createFile(final String url, final P key) throws IOException {
        
        //임시.tmp파일을 얻는다.
        final File partialFile = getPartialFile(url);
        
        //캐쉬 패스와 파일네임을 얻는다.
        final File cacheFile = new File(getCacheKey(url));
        // On failure the temp file is removed so no stale .tmp remains under that name, and the
        // IOException carries both paths.
        if (partialFile.renameTo(cacheFile)) {//리네임 해본다.
            //성공이라면 리턴.
            return cacheFile;
        }
        else {
            //실패라면 임시 파일을 지우고 예외를 던진다.
            try {
                partialFile.delete();
            } catch (final Exception e) {
                //ignore.
            }
            throw new IOException("rename failed. (from : " + partialFile.getAbsolutePath() + " , to : " + cacheFile.getAbsolutePath() + ")");
        }
    }
    
    protected File getDirectory() throws IOException {
    	
        final File dir = FileUtil.getDirectory(namespace);
        // Throws instead of returning when FileUtil's result for the namespace is not an existing
        // directory.
        if (!dir.isDirectory()) {
            throw new IOException("Cache directory(" + namespace + ") isn't found.");
        }
        return dir;
    }
    
    
    private static String fileNameFor(final String url) {
        final boolean startsWithHttpsLowerCase = url.charAt(4) == 's';
        final boolean startsWithHttpsUpperCase = url.charAt(4) == 'S';
        //https:// starts with.
        final int xindex = startsWithHttpsLowerCase || startsWithHttpsUpperCase ? 8 : 7;
        final String x = url.substring(xindex);
        int h = 0;
        for (int i = 0, n = x.length(); i < n; i += 1) {
            h += x.charAt(i);
        }
        
        final StringBuilder sb = StringBuilderPool.getInstance().obtain();
        sb.append(h);
        sb.append('_');
        sb.append(x.hashCode());
        final String s = sb.toString();
        StringBuilderPool.getInstance().recycle(sb);
        return s;
        
    }
    
    /**
     * The temp name is the cache name plus .tmp, so both files share one URL-derived stem.
     */
    private static String tempNameFor(final String url) {
        final StringBuilder sb = StringBuilderPool.getInstance().obtain();
        sb.append(fileNameFor(url));
        sb.append(".tmp");
        final String s = sb.toString();
        StringBuilderPool.getInstance().recycle(sb);
        
        return s;
    }
}
