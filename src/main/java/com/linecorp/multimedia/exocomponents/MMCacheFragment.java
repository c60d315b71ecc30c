/*
 * Describes one cached file: its key, timestamps, committed length and write limit, plus the
 * readers and the single writer currently holding it. checkValidity reports why a fragment can't
 * be used, commitWriter records a writer's new length and passes the size change to the listener,
 * and delete removes the file by renaming it first. A delete asked for while the fragment is in
 * use throws but stays requested. It is attempted again after each reader release and each writer
 * commit, and succeeds once nothing holds the fragment.
 */
package com.linecorp.multimedia.exocomponents;

import com.linecorp.multimedia.exceptions.MMCacheAccessSyncException;
import com.linecorp.multimedia.exceptions.MMCacheInvalidException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

final class MMCacheFragment {

    public interface OnChangeFragmentListener {
        void onFragmentDeleted(final MMCacheFragment fragment);
        void onFragmentCommitted(final MMCacheFragment fragment, long delta);
        void onError(final Exception error);
    }

    // Constructor.

    MMCacheFragment(final File file, String key, long lastAccessTime, long length, long writeLimit, long expireTime, final OnChangeFragmentListener listener) {
        this.file = file;
        this.key = key;
        this.lastAccessTime = lastAccessTime;
        this.length = length;
        this.writeLimit = writeLimit;
        this.expireTime = expireTime;
        this.listener = listener;
    }

    // Constant fields.

    final String key;
    final long lastAccessTime;
    final long expireTime;
    final private OnChangeFragmentListener listener;

    // Local fields.

    File file;
    long length;
    long writeLimit;
    ArrayList<MMCacheFragmentReader> readers = new ArrayList<>();
    MMCacheFragmentWriter writer;

    /**
     * Never reset, so once delete() is called the fragment stays invalid to checkValidity.
     */
    private boolean deleteRequested = false;

    /**
     * Returns the reason rather than throwing it; null means usable. For example, length 0, no
     * file on disk yet, writeLimit 1000 and expireTime 0 give null.
     */
    public final MMCacheInvalidException checkValidity() {
        long now = System.currentTimeMillis();

        if (deleteRequested) {
            return new MMCacheInvalidException("Requested delete.");
        } else if (file == null) {
            return new MMCacheInvalidException("File is null.");
        } else {
            if (length == 0) {
                // If the metadata had not been committed.
                if (file.exists()) {
                    return new MMCacheInvalidException("File is empty.");
                }
            } else if (length <= 8) {
                return new MMCacheInvalidException("File length is too short.");
            }
        }

        if(length > writeLimit) {
            return new MMCacheInvalidException("File length is too longer than write limit length.");
        } else if (expireTime < 0 || expireTime == -1) {
            return new MMCacheInvalidException("No use cache by http cache control.");
        } else if (expireTime > 0 && now > expireTime) {
            return new MMCacheInvalidException("Cache has been expired.");
        } else if(file.exists() && file.length() != length) {
            return new MMCacheInvalidException("File length is wrong.");
        } else {
            return null;
        }
    }

    private boolean isWriting() {
        return writer != null;
    }

    public final boolean isInUse() {
        return readers.size() > 0 || isWriting();
    }

    public final void releaseReader(MMCacheFragmentReader reader) throws IOException {
        try {
            reader.release();
        } finally {
            // The reader is removed even when release throws, so a failed release can't keep the
            // fragment in use.
            readers.remove(reader);
            deleteIfRequested();
        }
    }

    public final void commitWriter(MMCacheFragmentWriter writer) throws IOException {
        // A writer that is no longer the current one is ignored, and its length is not recorded.
        if (this.writer != writer) {
            return;
        }

        writer.release();
        this.writer = null;

        long lastLength = this.length;
        this.length = writer.length;
        if (listener != null) {
            // The listener gets the growth, not the total; going from 0 to a writer length of 4096
            // reports 4096.
            listener.onFragmentCommitted(this, this.length - lastLength);
        }
        deleteIfRequested();
    }

    public final void delete() throws IOException, MMCacheAccessSyncException {
        // Set before the in-use check, so a refused delete is still done later by
        // deleteIfRequested.
        deleteRequested = true;
        if (file == null) {
            return;
        }

        try {
            if (isInUse()) {
                throw new MMCacheAccessSyncException("MMCacheFragment is opened.");
            }

            if (file != null && file.exists()) {
                // Builds a name from key "x", zeros and the current time, so the fragment's own
                // file name is gone as soon as the rename succeeds.
                String tempName = MMCacheFragmentFactory.buildFileName("x", 0, 0, System.currentTimeMillis());
                File tempFile = new File(file.getParentFile(), tempName);
                if(!file.renameTo(tempFile)) {
                    throw new IOException("The file of MMCacheFragment could not be renamed.");
                }

                if (tempFile.delete()) {
                    if (listener != null) {
                        listener.onFragmentDeleted(this);
                    }
                    // With file null, later calls to delete() return at once and deleteIfRequested
                    // does nothing.
                    file = null;
                } else {
                    throw new IOException("The file could not be deleted.");
                }
            }
        } catch (Exception e) {
            // Each failure, including the in-use check, is reported to the listener and then
            // rethrown to the caller.
            if (listener != null) {
                listener.onError(e);
            }

            throw e;
        }
    }

    private void deleteIfRequested() {
        if (deleteRequested && file != null) {
            try {
                delete();
            } catch (Exception e) {
                // delete() reports errors to the listener.
            }
        }
    }

    @Override
    public final String toString() {
        return "Fragment [key: " + key + " asp: " + lastAccessTime + " wll: " + writeLimit + " len: " + length +  " isWriting: " + isWriting() + " expire: " + expireTime + "]";
    }
}
