/*
 * Extends the zip reader so entries flagged encrypted come back wrapped in a DecryptingInputStream
 * using AES in CBC mode without padding. Other entries, and every entry when no key was given, are
 * returned unchanged.
 */
package jp.velvaro.mdbooks.io;

import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class EncryptedContentReader extends ZipContentReader {

    private final byte[] iv = {};
    private byte[] key;

    EncryptedContentReader(ContentStream stream, byte[] key) {
        super(stream);
        // Each key byte is stored bitwise inverted, and that inverted copy is what SecretKeySpec
        // receives. A null key leaves key null, so nothing is decrypted.
        if (key != null) {
            this.key = new byte[key.length];
            for (int i = 0; i < key.length; i++) {
                this.key[i] = (byte) (~key[i] & 0xFF);
            }
        }
    }

    @Override
    public InputStream getItemStream(String itemPath) {

        final Entry entry = findEntry(itemPath);
        if (entry == null) {
            return null;
        }

        if (entry.encrypted && key != null) {
            try {
                final SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
                final IvParameterSpec params = new IvParameterSpec(iv);

                // A new Cipher is made on every call, because each DecryptingInputStream changes
                // its cipher's state while reading and seeking.
                final Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, secretKey, params);

                // 各リクエストに対しストリームを返す
                return new DecryptingInputStream(super.getItemStream(itemPath), cipher);

            } catch (Exception e) {
                // Any failure while building the cipher or stream yields null, the same result as
                // an unknown path.
                return null;
            }

        } else {
            // 暗号化されていないコンテンツはそのまま返す
            return super.getItemStream(itemPath);
        }
    }
}
