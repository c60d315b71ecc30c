/*
 * Describes the cache directory's version marker, a file named mmcache that holds the version
 * number on its first line. hasMatchingVersion reports whether such a file among the given ones
 * holds this version. MMFileCache resets the directory when it does not.
 */
package com.linecorp.multimedia.exocomponents;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Descriptor class of File Cache
 */
final class MMFileCacheDescriptor {
    final File cacheDir;
    final File versionFile;
    final int version;

    public MMFileCacheDescriptor(File cacheDir) {
        this.version = 6;
        this.cacheDir = cacheDir;
        this.versionFile = cacheDir == null ? null : new File(cacheDir.getAbsolutePath() + "/mmcache");
    }

    public static boolean isDescriptorFile(File file) {
        return file != null && "mmcache".equals(file.getName());
    }

    final boolean hasMatchingVersion(File[] files) {
        for (int i = 0; i < files.length; i++) {
            File file = files[i];

            if ("mmcache".equals(file.getName())) {
                BufferedReader reader = null;
                try {
                    FileReader fileReader = new FileReader(file);
                    reader = new BufferedReader(fileReader);

                    String versionString = reader.readLine();
                    // The first mmcache file that parses decides the result. An unreadable or
                    // non-numeric file is passed over, and if none can be read the result is
                    // false.
                    return Integer.valueOf(versionString) == this.version;
                } catch (Exception e) {
                    continue;
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }
        return false;
    }
}
