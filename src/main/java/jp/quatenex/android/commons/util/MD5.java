/*
 * Hashes a string with MD5 and returns the digest as 32 lowercase hex digits, treating null like
 * the empty string; the bytes come from the platform default charset.
 */
package jp.quatenex.android.commons.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import jp.quatenex.android.commons.annotation.ThreadSafe;

@ThreadSafe
public final class MD5 {

    private MD5() {
    }

    public static String getMD5(String str) {
        try {
            String value = (str == null) ? "" : str;

            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] md5Bytes = digest.digest(value.getBytes());
            // Signum 1 reads the digest as unsigned, and toString(16) drops leading zeros, so a
            // digest starting with byte 0x0a yields 31 digits and gets one '0' prepended below.
            BigInteger bigInt = new BigInteger(1, md5Bytes);
            String md5 = bigInt.toString(16);

            int length = md5.length();
            if (length < 32) {
                StringBuilder builder = new StringBuilder(32);
                int zeroCount = 32 - length;
                for (int i = 0; i < zeroCount; i++) {
                    builder.append('0');
                }
                md5 = builder.append(md5).toString();
            }

            return md5;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

}
