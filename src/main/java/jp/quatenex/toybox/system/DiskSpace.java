/*
 * Reports the free bytes at a path through StatFs; the long cast prevents int overflow.
 */
package jp.quatenex.toybox.system;

import android.os.StatFs;

@SuppressWarnings("deprecation")
public class DiskSpace {

	public static long availableBytes(final String path) {
		
		final StatFs statFs = new StatFs(path);
		return (long) statFs.getFreeBlocks() * statFs.getBlockSize();
	}
}
