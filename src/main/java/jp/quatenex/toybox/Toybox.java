package jp.quatenex.toybox;

import jp.quatenex.toybox.system.KeyedLocks;

/**
 * 프로세스 전체에서 공유하는 toybox 의 상태.
 */
public final class Toybox {

    /**
     * One lock per cache file, so two downloads of the same file never write it at once.
     */
    private static final KeyedLocks<String> fileLocks = new KeyedLocks<String>();

    private Toybox() {
    }

    public static KeyedLocks<String> getFileLocks() {
        return fileLocks;
    }
}
