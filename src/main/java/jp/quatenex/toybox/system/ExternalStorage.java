/*
 * Thin static wrappers over Android Environment for the mount state and the root directory of
 * external storage.
 */
package jp.quatenex.toybox.system;

import android.os.Environment;

import java.io.File;

public class ExternalStorage {

	public static boolean isMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}


	public static File getDirectory() {
		return Environment.getExternalStorageDirectory();
	}
}
