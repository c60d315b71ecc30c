/*
 * Keeps one shared cache manager that pairs an in-memory map of CachedObject entries with a
 * DiskCache. getInstance builds the instance once, and every later call only replaces the shared
 * Context. removeCache first overwrites the key with a placeholder entry, then deletes that
 * entry's file, so getInstance must have supplied a Context before removeCache runs.
 */
package jp.quatenex.linemanga.android.cache;

import android.content.Context;

import com.google.gson.Gson;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class CacheManager {

	private static Context context;
	private static CacheManager instance;
	private HashMap<String, CachedObject> cachedObjects;
	public DiskCache diskCache;

	private CacheManager(DiskCache diskCache) {
		this.diskCache = diskCache;
		this.cachedObjects = new HashMap<String, CachedObject>();
	}

	public static CacheManager getInstance(DiskCache diskCache, Context mContext) {
		if (instance == null) {
			instance = new CacheManager(diskCache);
		}
		// This runs on every call, so the most recent caller's Context is the one removeCache uses
		// to build the file path.
		context = mContext;
		return instance;
	}

	private boolean putObject(String key) {
		DiskLruCache.Editor editor = null;
		boolean success;
		CachedObject cachedObject;
		Gson gson;
		try {
			success = true;
			// Gson serializes null as the JSON text null, so the stored entry wraps that text.
			String str = new Gson().toJson((Object) null);
			cachedObject = new CachedObject(str);
			gson = new Gson();
			String jsonObject = gson.toJson(cachedObject);
			// The map is updated before the disk write, so it keeps the entry even when the write
			// fails.
			this.cachedObjects.put(key, cachedObject);

			DiskCache diskCache = this.diskCache;
			try {
				editor = diskCache.diskLruCache.edit(DiskCache.toKey(key));
				// edit returns null while another edit of the same key is open; then nothing is
				// written and the method still returns true.
				if (editor != null) {
					DiskCache.writeString(jsonObject, editor);
					diskCache.diskLruCache.flush();
					// commit the edit; an edit with write errors is discarded and its entry removed
					editor.commit();
				}
			} catch (IOException e) {
				if (editor != null) {
					editor.abort();
				}
				throw e;
			}
		} catch (Exception e) {
			success = false;
		}
		return success;
	}

	public final boolean removeCache(String str) {
		boolean add = putObject(str);
		boolean delete = false;
		File file = new File(CacheUtil.getCacheFilePath(context, str));
		if (file.exists()) {
			delete = file.delete();
		}
		// True only if both steps succeed, so a file that does not exist gives false.
		return add && delete;
	}
}
