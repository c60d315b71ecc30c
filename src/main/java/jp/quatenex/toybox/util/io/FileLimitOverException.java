package jp.quatenex.toybox.util.io;

import java.io.IOException;

/**
 * 캐시에 파일을 쓸 수 없을 때 던진다.
 */
public class FileLimitOverException extends IOException {

    public FileLimitOverException(int fileCount, String message) {
        super(message + " (" + fileCount + ")");
    }
}
