/*
 * Debug-only memory reporting: when the app config enables debugging, logMemoryUsage writes Java
 * VM and native heap figures, each converted to megabytes by toMegabytesString, under the DebugMsg
 * log tag.
 */
package jp.quatenex.linemanga.android.viewer.util;

import android.os.Debug;
import android.util.Log;

import jp.quatenex.linemanga.android.setting.AppConfig;

public class DebugMsg {
	/**
	 * Read once from AppConfig when the class loads; when false, logMemoryUsage returns before
	 * querying any memory figures.
	 */
	public static final boolean debugEnabled = AppConfig.debugEnabled;
	
	private static String toMegabytesString(long bytes) {
		String s = new String();
		double megabytes = ((double)bytes / 1024.0) / 1024.0; // convert bytes -> kilobytes -> megabytes
		// Values under 10 MB get a leading space so they line up with two-digit ones, e.g. 5242880
		// bytes gives " 5.000" while 12.5 MB gives "12.500".
		if (Double.compare(megabytes, 10.0) < 0) {
			s += " ";
		}
		s = s + String.format("%2.3f", megabytes);
		
		return s;
	}
	
	public static void noOpOne() {
	}
	
	public static void noOpTwo() {
	}
	
	public static void noOpThree() {
	}
	
	public static void noOpFour() {
	}
	
	public static void noOpFive() {
	}
	
	public static void logMemoryUsage() {
		if (!debugEnabled) {
			return;
		}
		long vmMax = Runtime.getRuntime().maxMemory();
		long vmTotal = Runtime.getRuntime().totalMemory();
		long vmFree = Runtime.getRuntime().freeMemory();
		
		long nativeSize = Debug.getNativeHeapSize();
		long nativeFree = Debug.getNativeHeapFreeSize();
		long nativeUsed = Debug.getNativeHeapAllocatedSize();

		String msg = null;
		msg = "   VM Max   = " + toMegabytesString(vmMax);
		Log.d("DebugMsg", msg);
		msg = "   VM Total = " + toMegabytesString(vmTotal);
		Log.d("DebugMsg", msg);
		// Used VM memory is the heap currently reserved minus its free part, not measured against
		// the max limit.
		msg = "   VM Used  = " + toMegabytesString(vmTotal - vmFree);
		Log.d("DebugMsg", msg);
		msg = "   VM Free  = " + toMegabytesString(vmFree);
		Log.d("DebugMsg", msg);
		
		msg = "Native Size = " + toMegabytesString(nativeSize);
		Log.d("DebugMsg", msg);
		msg = "Native Used = " + toMegabytesString(nativeUsed);
		Log.d("DebugMsg", msg);
		msg = "Native Free = " + toMegabytesString(nativeFree);
		Log.d("DebugMsg", msg);
	}
}
