/*
 * Builds cache file paths and bookshelf keys, and lazily creates the shared CacheManager over a
 * DiskCache rooted in the app's cache directory.
 */
package jp.quatenex.linemanga.android.cache;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class CacheUtil {

	public static String getCacheFilePath(Context context, String str) {
		// The .0 suffix is the file name DiskLruCache gives to value index 0 of an entry.
		return getCacheDirectory(context) + File.separator + str + ".0";
	}

	public static String getBookshelfCacheKey(String seriesId, String productId) {
		// seriesId wins when both are given; for example, seriesId 12 gives the series key ending
		// in 12, and two nulls give null.
		if (seriesId != null) {
			return "cache_key_list_lite_for_bookshelf_series_id" + seriesId;
		} else if (productId != null) {
			return "cache_key_list_lite_for_bookshelf_product_id" + productId;
		}
		return null;
	}
	private static CacheManager sCacheManager;

	public static synchronized CacheManager getCacheManager(Context context) {
		if (sCacheManager != null) {
			return sCacheManager;
		}
		CacheManager cacheManager = null;
		File file = new File(getCacheDirectory(context));
		try {
			DiskCache diskCache = new DiskCache(file);
			sCacheManager = CacheManager.getInstance(diskCache, context);
			return sCacheManager;
		} catch (IOException e) {
		}
		// Reached only when the DiskCache fails to open, so callers get null.
		return cacheManager;
	}
	private static String getCacheDirectory(Context context) {
		return context.getCacheDir().getPath() + File.separator+"jp.linebd.lbdmanga"+ File.separator + "response";
	}
}
