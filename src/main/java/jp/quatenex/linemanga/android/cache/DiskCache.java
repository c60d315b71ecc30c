/*
 * Wraps a DiskLruCache with one value per entry and a 10 MiB limit, storing strings as UTF-8 under
 * lowercased keys. writeString and readString both use value index 0.
 */
package jp.quatenex.linemanga.android.cache;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

public class DiskCache {

	private File directory;
	private final String digestAlgorithm = "MD5";
	private final String charsetName = "UTF-8";
	private final int defaultMaxSize = 10 * 1024 * 1024;
	public DiskLruCache diskLruCache;
	private int appVersion;
	private final int valueCount = 1;
	private int maxSize;
	
	public DiskCache(File file) throws IOException {
		this.directory = file;
		// DiskLruCache drops its existing entries when it is opened with an app version different
		// from the one its journal records.
		this.appVersion = 430;
		this.maxSize = defaultMaxSize;
		// A non-positive maxSize falls back to the default.
		diskLruCache = DiskLruCache.open(directory, appVersion, valueCount, maxSize <= 0 ? defaultMaxSize : maxSize);
	}

	static boolean writeString(String str, DiskLruCache.Editor editor) throws IOException {
		OutputStream out = null;
		try {
			 out = new BufferedOutputStream(editor.newOutputStream(0));
			out.write(str.getBytes("UTF-8"));
		} finally {
			if (out != null) {
				// Closing flushes the buffer into the editor's stream, and it runs even when write
				// throws.
				out.close();
			}
		}
		return true;
	}
	static String toKey(String str) {
		if (str != null) {
			// Locale.US keeps the lowercasing independent of the device locale.
			str = str.toLowerCase(Locale.US);
		}
		return str;
	}

	public final String readString(String key) throws IOException {
		DiskLruCache.Snapshot snapshot = null;
		try {
			snapshot = diskLruCache.get(toKey(key));
			if (snapshot == null) {
				return null;
			}
			return snapshot.getString(0);
		} finally {
			if (snapshot != null) {
				// This releases the snapshot's open file even when reading fails.
				snapshot.close();
			}
		}
	}
	
}
