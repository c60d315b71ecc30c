package jp.quatenex.android.commons.util;

import java.io.UnsupportedEncodingException;

import jp.quatenex.android.commons.annotation.ThreadSafe;

import org.apache.commons.codec.binary.Base64;

/**
 * [_commons]
 *   jp.quatenex.android.commons.util
 * 
 */
@ThreadSafe
public final class Base64Utils {
    
    private Base64Utils() { }
    
    /**
     * Base64 문자열을 디코딩한다.
     * <br><code>encode</code> 메시지를 참고

     * @param b64Str Base64 문자열
     * @return 문자열
     */
    public static String decode(String b64Str) {
        // ISO-8859-1 maps each byte 0–255 to one char, so arbitrary bytes round-trip. Characters
        // above U+00FF cannot be encoded this way and are replaced by '?'.
        return decode(b64Str, "ISO-8859-1");
    }
    
    /**
     * Base64 문자열을 디코딩한다.
     * <br><code>encode</code> 메시지를 참고

     * @param b64Str Base64 문자열
     * @return 문자열
     */
    public static String decodeUTF8(String b64Str) {
        return decode(b64Str, "UTF-8");
    }
    
    /**
     * 문자열을 Base64로 인코딩한다

     * @param str 문자열
     * @return Base64 문자열
     */
    public static String encode(String str) {
        return encode(str, "ISO-8859-1");
    }
    
    /**
     * 문자열을 Base64로 인코딩한다

     * @param str 문자열
     * @return Base64 문자열
     */
    public static String encodeUTF8(String str) {
        return encode(str, "UTF-8");
    }
    
    private static String decode(String b64Str, String charset) {
        try {
            // A null input throws NullPointerException here.
            byte[] b = Base64.decodeBase64(b64Str.getBytes(charset));
            return new String(b, charset);
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support both ISO-8859-1 and UTF-8, so this branch is not
            // expected to run.
            throw new RuntimeException(e); // ISO-8859 또는 UTF-8을 지원하지 않아?
        }
    }
    
    private static String encode(String str, String charset) {
        try {
            byte[] b = Base64.encodeBase64(str.getBytes(charset));
            // Base64 output is plain ASCII, so building the String with either charset gives the
            // same text.
            return new String(b, charset);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e); // ISO-8859 또는 UTF-8을 지원하지 않아?
        }
    }

}
