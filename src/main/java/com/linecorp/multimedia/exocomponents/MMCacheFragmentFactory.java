/*
 * Creates cache fragments and rebuilds them from existing files. A fragment's key, last access
 * time, write limit and expire time are stored in its file name, joined by "_-_".
 */
package com.linecorp.multimedia.exocomponents;

import java.io.File;
import java.io.IOException;

final class MMCacheFragmentFactory {

    public static MMCacheFragment create(File cacheDir, String key, long lastAccessTime, long writeLimit, long expireTime, MMCacheFragment.OnChangeFragmentListener listener) throws IOException {
        if (cacheDir == null || key == null) {
            // Returns null rather than throwing when either the directory or the key is null.
            return null;
        }

        if(!cacheDir.exists() && !cacheDir.mkdirs()) {
            throw new IOException("Can not create cache dir.");
        }

        String fileName = buildFileName(key, lastAccessTime, writeLimit, expireTime);
        File file = new File(cacheDir, fileName);
        if (!file.exists()) {
            // Only the File object is built; no file is created on disk, and the fragment starts
            // with a committed length of 0.
            return new MMCacheFragment(file, key, lastAccessTime, 0, writeLimit, expireTime, listener);
        } else {
            throw new IOException("The cache file is already exist.");
        }
    }

    public static MMCacheFragment fromFile(File file, MMCacheFragment.OnChangeFragmentListener listener) throws IOException {
        if (file == null) {
            throw new IOException("File is null.");
        } else if (!file.exists()) {
            throw new IOException("File is not exist.");
        } else if (file.isDirectory()) {
            throw new IOException("File is a directory.");
        }

        long length = file.length();
        String fileName = file.getName();
        // Empty files are rejected, so a fragment that never committed any data can't be loaded
        // back.
        if (length <= 0 || fileName == null) {
            throw new IOException("File is wrong. length : " + length + " name : " + fileName);
        }

        try {
            // For example, "abc_-_1000_-_5000_-_0" gives key "abc", access time 1000, write limit
            // 5000 and expire time 0. Keys must not contain "_-_", because the parts are read by
            // position.
            String[] argsOfFileName = fileName.split("_-_");
            String key = argsOfFileName[0];
            String asp = argsOfFileName[1];
            String wll = argsOfFileName[2];
            String expireTime = argsOfFileName[3];

            return new MMCacheFragment(file, key, Long.valueOf(asp), length, Long.valueOf(wll), Long.valueOf(expireTime), listener);
        } catch (Exception e) {
            // A missing part or a non-numeric field ends up here, wrapped as an IOException that
            // names the file.
            throw new IOException("File is not mmcache format. : " + fileName, e);
        }
    }

    public static String buildFileName(String key, long lastAccessTime, long writeLimit, long expireTime) {
        return key + "_-_" + lastAccessTime + "_-_" + writeLimit + "_-_" + expireTime;
    }
}
