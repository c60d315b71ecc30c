/*
 * Stand-in for the native library "LinemangaEnc" (libLinemangaEnc.so, not in this project) behind
 * the app's LinemangaEnc binding; a Robolectric shadow of its two native methods, registered in
 * robolectric.properties (its System.loadLibrary passes under Robolectric). Not the library's own
 * cipher: AES-256 in CBC mode from the JDK, keyed by the 32-byte key and 16-byte IV that
 * EpubDRMManager passes, so a content key stored under one licence key reads back only with that
 * key; with another one decrypting fails, and no key is given.
 */
package jp.quatenex.linemanga.android.enc;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LinemangaEnc.class)
public class ShadowLinemangaEnc {

    @Implementation
    protected byte[] encrypt(byte[] inp, byte[] aKey, byte[] aIv) {
        return crypt(Cipher.ENCRYPT_MODE, inp, aKey, aIv);
    }

    @Implementation
    protected byte[] decrypt(byte[] inp, byte[] aKey, byte[] aIv) {
        return crypt(Cipher.DECRYPT_MODE, inp, aKey, aIv);
    }

    private static byte[] crypt(int mode, byte[] inp, byte[] aKey, byte[] aIv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(aKey, "AES"), new IvParameterSpec(aIv));
            return cipher.doFinal(inp);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
