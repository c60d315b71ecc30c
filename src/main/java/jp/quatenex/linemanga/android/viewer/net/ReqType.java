/*
 * Builds fixed directory paths once, at class load, from the device's data directory and external
 * storage root. Every path ends in "/" so file names can be appended directly.
 */
package jp.quatenex.linemanga.android.viewer.net;

import android.os.Environment;

public class ReqType {
    public static final String externalStorageDir = Environment.getExternalStorageDirectory().toString();
    public static final String dataDir = Environment.getDataDirectory().toString();
    /**
     * The internal path is built by hand from the system data directory rather than from a
     * Context. The external one follows the Android/data/<package> layout.
     */
    public static final String appDataDir = dataDir + "/data/jp.quatenex.webtoon.android/";
    public static final String externalAppDataDir = externalStorageDir + "/Android/data/jp.quatenex.webtoon.android/";
    public static final String cacheDir = externalAppDataDir + "cache/";
    public static final String externalDataDir = externalAppDataDir + "data/";
    public static final String sharedPrefsDir = appDataDir + "shared_prefs/";
    public static final String thumbnailDir = externalAppDataDir + "data/main/thumbnail/";
    public static final String imageDir = externalAppDataDir + "data/image/";
    public static final String contentsDir = externalAppDataDir + "data/contents/";
    /**
     * Same string as contentsDir.
     */
    public static final String defaultContentsDir = contentsDir;
    /**
     * imageCacheDir and eventCacheDir both sit under cacheDir, on external storage.
     */
    public static final String imageCacheDir = cacheDir + "image/";
    public static final String eventCacheDir = cacheDir + "event/";
}
