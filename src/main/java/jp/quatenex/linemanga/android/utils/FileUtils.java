/*
 * Resolves where the app stores files and gives small name and file helpers. A persistent files
 * root and a cache root are each chosen once and cached in static fields. Each root is on external
 * storage if it was mounted when the class loaded, and on internal storage otherwise. Named
 * subfolders are built under these roots and created on demand before they are returned.
 */
package jp.quatenex.linemanga.android.utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class FileUtils {
	private static boolean externalStorageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	private static File filesDir;
	private static File cacheDir;

	private static File getStorageRoot(Context context) {
		// Cached after the first call, so the context passed later matters only if the first
		// lookup left the field null.
		if (filesDir == null) {
			if (externalStorageMounted) {
				filesDir = context.getExternalFilesDir(null);
			} else {
				filesDir = context.getFilesDir();
			}
			DebugLog.log("DOWNLOAD_DIR:%s", filesDir);
		}
		return filesDir;
	}

	public static File getBooksDir(Context context) {
		File baseDir = getStorageRoot(context);
		File dir = new File(baseDir, "Books");
		if (! dir.exists()) {
			dir.mkdirs();
		}

		return dir;
	}

	public static File getBooksStreamDir(Context context) {
		File baseDir = getCacheRoot(context);
		File dir = new File(baseDir, "Books_stream");
		if (! dir.exists()) {
			dir.mkdirs();
		} else {
			// Each call empties the existing folder. File.delete removes only files and empty
			// subfolders, so non-empty subfolders stay.
			String[] files = dir.list();
			if (files != null) {
				for (int i = files.length - 1; i >= 0; --i) {
					File current = new File(dir, files[i]);
					current.delete();
				}
			}
		}
		return dir;
	}

	public static boolean moveToBooksDir(Context context, File file) {
		if (context == null || file == null) return false;

		File target = new File(getBooksDir(context), file.getName());
		// Returns false for null input or when renameTo fails, and the source is not copied as a
		// fallback.
		return file.renameTo(target);
	}

	public static File getImagesDir(Context context) {
		File baseDir = getStorageRoot(context);
		File dir = new File(baseDir, "Images");
		if (! dir.exists()) {
			dir.mkdirs();
		}

		return dir;
	}

	public static File getProfileImageFile(Context context) {
		return new File(getImagesDir(context), "profile.jpg");
	}

	private static File getCacheRoot(Context context) {
		if (cacheDir == null) {
			if (externalStorageMounted) {
				cacheDir = context.getExternalCacheDir();
			} else {
				cacheDir = context.getCacheDir();
			}
			DebugLog.log("CACHE_DIR:%s", cacheDir);
		}
		return cacheDir;
	}
	public static File getSamplesDir(Context context) {

		File baseDir = getCacheRoot(context);
		File dir = new File(baseDir, "Samples");
		if (! dir.exists()) {
			dir.mkdirs();
		}

		return dir;
	}

	/**
	 * Return file extension from name.
	 * @return the extension name
	 */
	public static String getFileExtension(String name) {
		int idx = name.lastIndexOf(".");
		// For "cover.tar.gz" this gives "gz"; with no dot it returns null.
		return idx == -1 ? null : name.substring(idx + 1);
	}

	public static String stripFileExtension(String name) {
		int idx = name.lastIndexOf(".");
		return idx == -1 ? name : name.substring(0, idx);
	}

	public static String getNameFromPath(String path) {
		int idx = path.lastIndexOf("/");
		// For "a/b/c.jpg" this gives "c.jpg"; with no slash it returns null rather than the whole
		// path.
		return idx == -1 ? null : path.substring(idx + 1);
	}

	/**
	 * Delete file or directory recursively
	 */
	public static void deleteRecursively(File target) {
		if (! target.exists()) {
			return;
		}

		if (target.isFile()) {
			target.delete();
			DebugLog.log("Delete file:%s", target.getName());
		}

		// Children are deleted first because File.delete fails on a non-empty directory.
		if (target.isDirectory()) {
			File[] files = target.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; ++i) {
					deleteRecursively(files[i]);
				}
			}
			target.delete();
			DebugLog.log("Delete file:%s", target.getName());
		}
	}

	public static long getAvailableStorageBytes(Context context) {
		File root = getStorageRoot(context);
		if (root == null || root.getPath() == null) return -1;
		
		StatFs stats = new StatFs(root.getPath());
		// The cast to long comes before the multiply, so 4096-byte blocks times 1,000,000 free
		// blocks gives 4,096,000,000 instead of overflowing int.
		return (long) stats.getBlockSize() * stats.getAvailableBlocks();
	}
}
