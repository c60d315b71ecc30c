package jp.quatenex.toybox.common.io;

import java.io.File;

import jp.quatenex.toybox.system.ExternalStorage;
import jp.quatenex.toybox.system.Providers;

/**
 * 캐시 디렉토리에 관한 유틸리티.
 */
public final class FileUtil {

    private FileUtil() {
    }

    /**
     * The app's cache directory on external storage, e.g.
     * /sdcard/Android/data/(package)/cache/toybox/images for namespace "toybox/images".
     */
    public static String getDirectoryPath(String namespace) {
        return ExternalStorage.getDirectory().getAbsolutePath() + "/Android/data/"
                + Providers.appContext.getPackageName() + "/cache/" + namespace;
    }

    /**
     * Creates the directory when it is missing.
     */
    public static File getDirectory(String namespace) {
        File dir = new File(getDirectoryPath(namespace));
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir;
    }
}
