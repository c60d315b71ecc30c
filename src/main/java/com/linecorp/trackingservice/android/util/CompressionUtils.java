/*
 * Compresses a whole byte array in memory into zlib-wrapped deflate output.
 */
package com.linecorp.trackingservice.android.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;

/**
 * Deflate compression of request bodies (sent with "Content-Encoding: deflate").
 */
public class CompressionUtils {
    public static byte[] compress(byte[] data) throws IOException {
        // The input length is only an initial capacity; the buffer grows if the output is larger.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
        DeflaterOutputStream deflater = new DeflaterOutputStream(out);
        deflater.write(data);
        // Closing finishes the deflater and writes its last block. Reading the buffer before close
        // would give truncated output.
        deflater.close();
        return out.toByteArray();
    }
}
