/*
 * General helpers for null-or-empty string checks, reading a whole input stream into a byte array,
 * and deleting a file or directory tree depth-first.
 */
package jp.quatenex.linemanga.android.viewer.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.util.ByteArrayBuffer;

public class Utility {
    public static boolean isNullOrEmpty(String param) {
        return param == null || param.length() == 0;
    }

    /**
     * Reads in 64 KB chunks until read returns -1; an IOException discards any partial data and
     * null is returned, and the stream is left open for the caller.
     */
    public static byte[] readFully(final InputStream inputStream) {
        byte[] data = null;

        try {
            ByteArrayBuffer dataByteBuffer = new ByteArrayBuffer(1024 * 64);
            byte[] chunk = new byte[1024 * 64];
            int bytesRead = 0;

            while ((bytesRead = inputStream.read(chunk)) >= 0) {
                dataByteBuffer.append(chunk, 0, bytesRead);
            }
            data = dataByteBuffer.toByteArray();
        } catch (IOException e) {
        }

        return data;
    }

    /**
     * Missing paths are ignored; listFiles returns null for a plain file, so that branch deletes
     * the target itself, while a directory is emptied first because File.delete fails on non-empty
     * directories.
     */
    public static void deleteRecursively(String targetPath) {
        File target = new File(targetPath);
        if (target.exists()) {

            File[] children = target.listFiles();
            if (children == null) {
                DebugMsg.noOpOne();
                target.delete();
            } else {
                for (File file : children) {
                    if (file.isDirectory()) {
                        deleteRecursively(file.getAbsolutePath());
                    } else {
                        DebugMsg.noOpOne();
                        file.delete();
                    }
                }
                // Deleted only after its children; the boolean results of every delete call are
                // ignored, so failures pass silently.
                target.delete();
            }
        }
    }
}
