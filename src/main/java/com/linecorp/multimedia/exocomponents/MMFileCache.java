/*
 * Keeps cached media as fragment files in one directory. Fragments are indexed by key in
 * position-ordered TreeSets and registered with an MMCacheEvictor, which deletes them through
 * EvictCacheListener. The constructor loads the directory on a background thread but waits until
 * that thread holds the object's lock, so every synchronized method blocks until loading ends.
 * openWriter hands out at most one writer per fragment and openReader adds readers to it; the data
 * sources return them through releaseWriter and releaseReader. If loading fails, available becomes
 * false and openReader, openWriter and getNextPosition throw MMCacheNotFoundException.
 */
package com.linecorp.multimedia.exocomponents;

import android.os.ConditionVariable;

import com.linecorp.multimedia.MMConfig;
import com.linecorp.multimedia.exceptions.MMCacheAccessSyncException;
import com.linecorp.multimedia.exceptions.MMCacheAlreadyExistException;
import com.linecorp.multimedia.exceptions.MMCacheInvalidException;
import com.linecorp.multimedia.exceptions.MMCacheNotFoundException;
import com.linecorp.multimedia.exceptions.MMCacheWrongPositionAccessException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Comparator;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.TreeSet;

/**
 * File Cache class
 */
public class MMFileCache {
    private final MMFileCacheDescriptor descriptor;
    private final MMCacheEvictor evictor;
    /**
     * Per key, fragments are sorted by the start offset held in lastAccessTime; two fragments with
     * the same start count as one entry in a set.
     */
    private final HashMap<String, TreeSet<MMCacheFragment>> fragmentsByKey;
    private final ChangeFragmentListener fragmentListener = new ChangeFragmentListener();

    private final File cacheDir;
    /**
     * Largest size of a new fragment in bytes; a smaller size is used when the next cached
     * fragment starts sooner.
     */
    final long maxFragmentLength;
    /**
     * Milliseconds added to the current time when no expiry is known (259200000 ms is 72 hours).
     */
    final long cacheTtl;

    /**
     * Cleared when loading fails; after that, reads, writes and getNextPosition throw
     * MMCacheNotFoundException.
     */
    boolean available = true;

    public MMFileCache(File cacheDir) {
        this.cacheDir = cacheDir;
        maxFragmentLength = 1048576;
        cacheTtl = 259200000;

        fragmentsByKey = new HashMap<>();
        descriptor = new MMFileCacheDescriptor(cacheDir);
        evictor = new MMCacheEvictor(new EvictCacheListener());

        final ConditionVariable ready = new ConditionVariable();

        MMConfig.executeAsync(new Runnable() {
            @Override
            public void run() {
                synchronized (MMFileCache.this) {
                    // Opening the condition while holding the lock releases the constructor only
                    // once loadCache is guarded. Later synchronized calls therefore wait for
                    // loading to finish instead of seeing a half-filled index.
                    ready.open();

                    try {
                        loadCache();
                    } catch (IOException e) {
                        // A failed load leaves the cache empty and unavailable instead of failing
                        // construction.
                        available = false;
                        fragmentsByKey.clear();
                    }
                }
            }
        });

        ready.block();
    }

    /**
     * Prepares the directory and resets it on a version mismatch. Each remaining file is then
     * turned into a fragment, and files that cannot be parsed or fail checkValidity are deleted.
     * Any failed mkdirs, delete or write throws, which the constructor treats as a failed load.
     */
    private void loadCache() throws IOException {
        MMFileCacheDescriptor descriptor = this.descriptor;
        if (descriptor.cacheDir == null) {
            throw new FileNotFoundException("Cache dir is null.");
        }

        if (!descriptor.cacheDir.exists() && !descriptor.cacheDir.mkdirs()) {
            throw new IOException("Can not create cache dir.");
        }

        File[] files = descriptor.cacheDir.listFiles();
        if (files == null) {
            throw new IOException("Cache dir is not a directory.");
        }

        // On a version mismatch the whole cache directory is reset
        if (!descriptor.hasMatchingVersion(files)) {
            // Only direct children are deleted; File.delete fails on a non-empty subdirectory,
            // which aborts the load.
            for (int i = 0; i < files.length; i++) {
                if (!files[i].delete()) {
                    throw new IOException("Can not reset Cache directory.");
                }
            }

            Writer writer = null;
            try {
                // The version file is rewritten after the reset, so the next start finds a match.
                writer = new FileWriter(descriptor.versionFile);
                writer.write("" + descriptor.version);
            } finally {
                if (writer != null) {
                    writer.close();
                }
            }
        }

        File[] fragmentFiles = null;
        if (this.cacheDir != null) {
            fragmentFiles = this.cacheDir.listFiles();
        }

        int count = fragmentFiles != null ? fragmentFiles.length : 0;
        for (int i = 0; i < count; i++) {
            File file = fragmentFiles[i];
            // The version file is skipped so it is not deleted as a non-fragment.
            if (MMFileCacheDescriptor.isDescriptorFile(file)) {
                continue;
            }

            MMCacheFragment fragment = null;
            try {
                fragment = MMCacheFragmentFactory.fromFile(file, fragmentListener);
            } catch (Exception e) {
                // not a fragment file, deleted below
            }

            if (fragment == null) {
                if (!file.delete()) {
                    throw new IOException("Can not delete file that is not format of fragment.");
                }
            } else if (fragment.checkValidity() != null) {
                if (!file.delete()) {
                    throw new IOException("Can not delete file that is not vaild fragment.");
                }
            } else {
                // Valid fragments are indexed under the key read from the file, and the evictor
                // counts their length.
                addFragment(fragment.key, fragment);
            }
        }
    }

    public final synchronized boolean remove(String param) {
        String cacheKey = MMConfig.buildCacheKey(param);
        return removeAllFragments(cacheKey);
    }

    /**
     * Walks the sorted set until a fragment satisfies start <= position < start + length. Example:
     * with fragments at 0 (length 100) and 300 (length 50), position 310 yields a reader on the
     * second fragment at offset 10. Position 120 stops at 300 and throws MMCacheNotFoundException.
     */
    final synchronized MMCacheFragmentReader openReader(final String key, final long position) throws IOException, MMCacheInvalidException, MMCacheWrongPositionAccessException, MMCacheNotFoundException {
        if (!this.available) {
            throw new MMCacheNotFoundException("Cache is not available.");
        }

        TreeSet<MMCacheFragment> fragments = this.fragmentsByKey.get(key);
        if (fragments == null) {
            throw new MMCacheNotFoundException("Not found cache for read.");
        }

        for (MMCacheFragment fragment : fragments) {
            if (fragment.lastAccessTime <= position) {
                if (fragment.lastAccessTime + fragment.length > position) {
                    MMCacheFragmentReader reader = new MMCacheFragmentReader(fragment, position);
                    fragment.readers.add(reader);
                    return reader;
                }
            } else {
                break;
            }
        }

        throw new MMCacheNotFoundException("Not found cache for read.");
    }

    /**
     * Reuses the fragment whose range [start, start + writeLimit) holds position when the write
     * continues its data. Otherwise that fragment is sealed at its current length and a new one is
     * created at position, sized up to the next fragment's start or maxFragmentLength. Example: a
     * fragment at 0 with length 500, written at 800, is renamed with limit 500 and a new fragment
     * starts at 800; if another begins at 1000, the new one gets 200 bytes.
     */
    final synchronized MMCacheFragmentWriter openWriter(final String key, long position, long expireTime) throws IOException, MMCacheAccessSyncException, MMCacheAlreadyExistException, MMCacheWrongPositionAccessException, MMCacheInvalidException, MMCacheNotFoundException {
        if (!this.available) {
            throw new MMCacheNotFoundException("Cache is not available.");
        }

        MMCacheFragment cacheFragment = null;

        TreeSet<MMCacheFragment> fragments = this.fragmentsByKey.get(key);
        if (fragments != null) {
            for (MMCacheFragment fragment : fragments) {
                if (fragment.lastAccessTime <= position && fragment.lastAccessTime + fragment.writeLimit > position) {
                    cacheFragment = fragment;
                    break;
                }
                if (fragment.lastAccessTime > position) {
                    break;
                }
            }
        }

        if (cacheFragment == null || cacheFragment.lastAccessTime + cacheFragment.length < position) {
            if (cacheFragment != null) {
                // An empty fragment is not sealed, and a fragment that isInUse reports as open is
                // not renamed.
                if (cacheFragment.length <= 0) {
                    throw new IOException("The length of MMCacheFragment is zero or wrong.");
                }

                if (cacheFragment.isInUse()) {
                    throw new MMCacheAccessSyncException("The File of MMCacheFragment is opened.");
                }

                // Close the fragment at its current length before starting a new one behind it
                File cacheDir = new File(cacheFragment.file.getParent());
                String newName = MMCacheFragmentFactory.buildFileName(cacheFragment.key, cacheFragment.lastAccessTime, cacheFragment.length, cacheFragment.expireTime);
                File newFile = new File(cacheDir, newName);

                if (!cacheFragment.file.renameTo(newFile)) {
                    throw new IOException("The file of MMCacheFragment could not be renamed.");
                }

                cacheFragment.file = newFile;
                // Lowering writeLimit to length keeps the search above from choosing this fragment
                // for later positions past its data.
                cacheFragment.writeLimit = cacheFragment.length;
            }

            MMCacheFragment nextFragment = findNextFragment(key, position);
            long maxLength = nextFragment != null ? nextFragment.lastAccessTime - position : this.maxFragmentLength;
            if (maxLength <= 0) {
                throw new MMCacheAlreadyExistException("Cache is already exist.");
            }

            cacheFragment = MMCacheFragmentFactory.create(this.cacheDir, key, position, maxLength, expireTime, this.fragmentListener);
            addFragment(key, cacheFragment);
        }

        // Only one writer per fragment at a time; a second open fails until the first is released.
        if (cacheFragment.writer != null) {
            throw new MMCacheAccessSyncException("The MMCacheFragment is already writing.");
        }

        cacheFragment.writer = new MMCacheFragmentWriter(cacheFragment, position);

        return cacheFragment.writer;
    }

    /**
     * Release runs under the cache lock, so it cannot interleave with an open on the same
     * fragment.
     */
    final synchronized void releaseReader(MMCacheFragmentReader reader) throws IOException {
        reader.release();
    }

    final synchronized void releaseWriter(MMCacheFragmentWriter writer) throws IOException {
        writer.release();
    }

    /**
     * Returns the start of the first fragment beginning strictly after position, and throws when
     * there is none.
     */
    final synchronized long getNextPosition(String cacheKey, long position) throws MMCacheNotFoundException {
        if (!this.available) {
            throw new MMCacheNotFoundException("Cache is not available.");
        }

        TreeSet<MMCacheFragment> fragments = this.fragmentsByKey.get(cacheKey);
        if (fragments != null) {
            for (MMCacheFragment fragment : fragments) {
                if (fragment.lastAccessTime > position) {
                    return fragment.lastAccessTime;
                }
            }
        }

        throw new MMCacheNotFoundException("Cache is not available.");
    }

    /**
     * Returns false for an unknown key, or at the first fragment that fails to delete, which
     * leaves the later fragments in place. Iterating a copy keeps the loop independent of removals
     * from the stored set.
     */
    final synchronized boolean removeAllFragments(String cacheKey) {
        TreeSet<MMCacheFragment> fragments = this.fragmentsByKey.get(cacheKey);
        if (fragments == null) {
            return false;
        }

        TreeSet<MMCacheFragment> cacheFragmentTreeSet = new TreeSet<>(fragments);
        for (MMCacheFragment fragment : cacheFragmentTreeSet) {
            try {
                fragment.delete();
            } catch (Exception ex) {
                return false;
            }
        }

        return true;
    }

    final synchronized boolean hasFragments(String cacheKey) {
        TreeSet<MMCacheFragment> fragments = this.fragmentsByKey.get(cacheKey);
        return fragments != null && fragments.size() > 0;
    }

    /**
     * Returns the expireTime of the fragment at start 0, which MMCacheWriteDataSource reuses for
     * later opens. Returns -1 when the key is unknown, its set is empty, or its first fragment
     * starts later.
     */
    final synchronized long getContentLength(String key) {
        TreeSet<MMCacheFragment> fragments = this.fragmentsByKey.get(key);
        if (fragments == null) {
            return -1;
        }

        try {
            MMCacheFragment fragment = fragments.first();
            if (fragment != null && fragment.lastAccessTime == 0) {
                return fragment.expireTime;
            }
        } catch (NoSuchElementException ignore) {
        }

        return -1;
    }

    private void addFragment(String key, MMCacheFragment fragment) {
        TreeSet<MMCacheFragment> fragments = this.fragmentsByKey.get(key);
        if (fragments == null) {
            // The comparator keeps each key's fragments ordered by start, and the loops in this
            // class rely on that order to stop early.
            fragments = new TreeSet<>(new CacheFragmentPositionComparator());
            this.fragmentsByKey.put(key, fragments);
        }

        fragments.add(fragment);
        this.evictor.addFragment(fragment, fragment.length);
    }

    /**
     * Returns the first fragment starting after position and no further than maxFragmentLength
     * past it, or null, so a new fragment is sized not to overlap the next cached one.
     */
    private MMCacheFragment findNextFragment(String key, long position) {
        TreeSet<MMCacheFragment> fragments = this.fragmentsByKey.get(key);
        if (fragments == null) {
            return null;
        }

        for (MMCacheFragment fragment : fragments) {
            if (fragment.lastAccessTime <= position + this.maxFragmentLength) {
                if (position < fragment.lastAccessTime) {
                    return fragment;
                }
            } else {
                return null;
            }
        }

        return null;
    }

    static class CacheFragmentPositionComparator implements Comparator {

        private CacheFragmentPositionComparator() {
        }

        @Override
        public int compare(Object file1, Object file2) {
            MMCacheFragment a = (MMCacheFragment) file1;
            MMCacheFragment b = (MMCacheFragment) file2;
            // Comparing the sign of the long difference avoids narrowing it to int.
            long diff = a.lastAccessTime - b.lastAccessTime;

            if (diff == 0) {
                return 0;
            } else {
                return diff > 0 ? 1 : -1;
            }
        }
    }

    class ChangeFragmentListener implements MMCacheFragment.OnChangeFragmentListener {
        @Override
        public final void onFragmentCommitted(final MMCacheFragment fragment, long lastLength) {
            evictor.addFragment(fragment, lastLength);
        }

        @Override
        public final void onError(Exception exception) {
            // Access-sync failures, thrown when a fragment is already opened or being written, are
            // not reported.
            if (!(exception instanceof MMCacheAccessSyncException)) {
                MMFileCacheDescriptor cacheDescriptor = descriptor;
                MMConfig.onCacheError();
            }
        }

        @Override
        public final void onFragmentDeleted(MMCacheFragment fragment) {
            TreeSet<MMCacheFragment> fragments = fragmentsByKey.get(fragment.key);

            // The evictor's size is lowered only when the fragment was both in the key's set and
            // in the evictor, so a repeated delete does not subtract twice.
            if (fragments != null && fragments.remove(fragment)) {
                MMCacheEvictor cacheEvictor = evictor;
                if (fragment != null && cacheEvictor.fragments.remove(fragment)) {
                    cacheEvictor.currentSize -= fragment.length;
                }
            }
        }
    }

    class EvictCacheListener implements MMCacheEvictor.OnEvictCacheListener {
        @Override
        public final boolean shouldEvict(MMCacheFragment fragment) {
            try {
                fragment.delete();
                return true;
            } catch (Exception ex) {
                return false;
            }
        }
    }
}
