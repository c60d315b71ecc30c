/*
 * Stand-in for the native library "LinemangaEnc" (libLinemangaEnc.so, not in this project), in
 * place of the app's LinemangaEnc class that binds it. It is not the library's cipher and decodes
 * nothing the library wrote: both calls hand back a copy of their input, so the licence key that
 * EpubDRMManager stores through it reads back unchanged.
 */
package jp.quatenex.linemanga.android.enc;

import java.util.Arrays;

public class LinemangaEnc {

    private static final LinemangaEnc instance = new LinemangaEnc();

    public static LinemangaEnc getInstance() {
        return instance;
    }

    public byte[] encrypt(byte[] inp, byte[] aKey, byte[] aIv) {
        return inp == null ? null : Arrays.copyOf(inp, inp.length);
    }

    public byte[] decrypt(byte[] inp, byte[] aKey, byte[] aIv) {
        return inp == null ? null : Arrays.copyOf(inp, inp.length);
    }
}
