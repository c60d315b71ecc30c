/*
 * Extends ZipReader so that entries whose flags have bit 0 set are decrypted with AES in CBC mode,
 * while other entries are read as they are. The constructors store the bitwise complement of the
 * caller's key. getItemStream builds a new cipher for each call and wraps the parent's entry
 * stream in a DecryptingInputStream.
 */
package jp.velvaro.mdbooks.io;

import java.io.File;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
@Keep
public class CryptZipReader extends ZipReader {

    /**
     * Holds the inverted key, or null when the caller gave none.
     */
    private byte[] key;
    /**
     * The same IV is used for every encrypted entry.
     */
    private final byte[] iv = new byte[] {
        (byte)0x06, (byte)0x9a, (byte)0xba, (byte)0xf7,
        (byte)0x68, (byte)0x65, (byte)0x50, (byte)0xa1,
        (byte)0xa7, (byte)0x8c, (byte)0x9b, (byte)0xde,
        (byte)0x60, (byte)0xb8, (byte)0x13, (byte)0xe4
    };

    public CryptZipReader(final File zipFile, final byte[] key) {
        super(zipFile);
        this.setKey(key);
    }

    public CryptZipReader(final InputStream stream, final byte[] key) {
        super(stream);
        this.setKey(key);
    }

    private void setKey(final byte[] key) {
        final int size = null == key ? 0 : key.length;
        if (null != key) {
            this.key = new byte[size];
            for (int i = 0; i < size; ++i) {
                // Each byte is inverted, so 0x0F becomes 0xF0. A null key leaves this.key null,
                // and flagged entries are then read through the parent unchanged.
                this.key[i] = (byte) (~key[i] & 0xff);
            }
        }
    }

    @Override
    public InputStream getItemStream(final ContentItem item) {
        InputStream s = null;
        // A null item returns null, and an item that is not a ZipItem throws ClassCastException.
        final ZipItem i = (ZipItem) item;
        if (null != i) {
            if ((0 != (i.getFlags() & 1)) && null != this.key) {
                try {
                    final SecretKeySpec keySpec = new SecretKeySpec(this.key, "AES");
                    final IvParameterSpec ivSpec = new IvParameterSpec(this.iv);
                    // With NoPadding the cipher strips no padding and needs input whose length is
                    // a multiple of 16 bytes.
                    final Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
                    cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
                    s = new DecryptingInputStream(super.getItemStream(i), cipher);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                s = super.getItemStream(i);
            }
        }
        return s;
    }
}
