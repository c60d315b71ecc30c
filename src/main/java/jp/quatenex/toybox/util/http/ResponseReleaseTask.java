/*
 * Closes a cancelled download's stream and then releases its response, as a Runnable that can run
 * on another thread. Both steps skip null and swallow failures.
 */
package jp.quatenex.toybox.util.http;

import java.io.InputStream;

import jp.quatenex.toybox.util.io.IoUtil;

import org.apache.http.HttpResponse;

/**
 * 취소된 다운로드의 스트림과 응답을 다른 스레드에서 해제한다.
 */
public final class ResponseReleaseTask implements Runnable {

    private final InputStream stream;
    private final HttpResponse response;

    public ResponseReleaseTask(InputStream stream, HttpResponse response) {
        this.stream = stream;
        this.response = response;
    }

    @Override
    public void run() {
        IoUtil.closeQuietly(stream);
        HttpUtil.release(response);
    }
}
