/*
 * Defines reads of content at a position given on each call, into a ByteBuffer, plus its length
 * and a listener told when the stream is extended.
 */
package jp.velvaro.mdbooks.io;

import java.io.IOException;
import java.nio.ByteBuffer;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicClassMembers;

/**
 * 位置を指定して読み取るコンテンツのストリーム
 */
@Keep
@KeepPublicClassMembers
public interface ContentStream {

    long length() throws IOException;

    int read(ByteBuffer dst, long position) throws IOException;

    void close() throws IOException;

    void setListener(Listener listener);

    /**
     * ストリームの伸長を通知します。
     */
    interface Listener {
        void onStreamExtended();
    }
}
