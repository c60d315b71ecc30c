package jp.velvaro.mdbooks.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicClassMembers;

/**
 * コンテンツリーダーを生成します。
 */
@Keep
@KeepPublicClassMembers
public class ContentReaderFactory {

    /**
     * {@link ContentReader}を生成します。<br>
     * 暗号キーを指定しない場合、暗号化されていないコンテンツとして読み込みます。
     *
     * @param contentFile コンテンツファイル
     * @param key         暗号キー
     * @return コンテンツリーダー
     * @throws IOException
     */
    public static ContentReader createReader(File contentFile, byte[] key) throws IOException {
        return createReader(createStream(contentFile), key);
    }

    /**
     * {@link ContentReader}を生成します。<br>
     * 暗号キーを指定しない場合、暗号化されていないコンテンツとして読み込みます。
     *
     * @param contentStream コンテンツストリーム
     * @param key           暗号キー
     * @return コンテンツリーダー
     * @throws IOException
     */
    public static ContentReader createReader(InputStream contentStream, byte[] key) throws IOException {
        return createReader(createStream(contentStream), key);
    }

    /**
     * {@link ContentReader}を生成します。<br>
     * 暗号キーを指定しない場合、暗号化されていないコンテンツとして読み込みます。
     *
     * @param stream コンテンツストリーム
     * @param key    暗号キー
     * @return コンテンツリーダー
     * @throws IOException
     */
    public static ContentReader createReader(ContentStream stream, byte[] key) throws IOException {
        if (key == null) {
            return new ZipContentReader(stream);
        } else {
            return new EncryptedContentReader(stream, key);
        }
    }

    public static ContentStream createStream(File contentFile) throws IOException {
        return new FileContentStream(contentFile);
    }

    public static ContentStream createStream(InputStream contentStream) throws IOException {
        return new InputStreamContentStream(contentStream);
    }
}
