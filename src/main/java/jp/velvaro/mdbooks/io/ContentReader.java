/*
 * Defines reading of an archive's items, which may not all be present yet: open starts the
 * reading, the listener is told of each addition with a count, isCompletion says when all are
 * read, and each item is read by name as a stream.
 */
package jp.velvaro.mdbooks.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicClassMembers;

/**
 * コンテンツ（ZIP形式）の項目を読み取ります。
 */
@Keep
@KeepPublicClassMembers
public interface ContentReader {

    /**
     * 読み取りを開始します。
     */
    boolean open() throws IOException;

    void close() throws IOException;

    /**
     * すべての項目を読み込み済みか
     */
    boolean isCompletion();

    int getItemCount();

    List<String> getItemNames();

    boolean containsItem(String name);

    InputStream getItemStream(String name);

    void setListener(Listener listener);

    /**
     * 項目の追加を通知します。
     */
    interface Listener {
        void onAddItem(int count);
    }
}
