/*
 * Serves positional reads of a file through a FileChannel. A FileObserver watches the same path
 * and calls the listener's onStreamExtended when the file is modified. Channel access and close
 * are synchronized on the stream; after close the channel is null, and length and read throw
 * ClosedChannelException.
 */
package jp.velvaro.mdbooks.io;

import android.os.FileObserver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;

final class FileContentStream extends AbstractContentStream {

    private FileChannel channel;
    private FileObserver observer;

    public FileContentStream(File file) throws FileNotFoundException {
        // Throws FileNotFoundException if the file cannot be opened for reading.
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        this.channel = raf.getChannel();
        this.observer = new FileChangeObserver(file.getAbsolutePath());
        // Watching starts at once, so events that arrive before a listener is set are dropped.
        this.observer.startWatching();
    }

    @Override
    public long length() throws IOException {
        synchronized (this) {
            if (channel == null) {
                throw new ClosedChannelException();
            }
            return channel.size();
        }
    }

    @Override
    public int read(ByteBuffer dst, long position) throws IOException {
        synchronized (this) {
            if (channel == null) {
                throw new ClosedChannelException();
            }
            // A positional read does not move the channel's own position, so each call reads
            // exactly at the offset given.
            return channel.read(dst, position);
        }
    }

    @Override
    public void close() {
        synchronized (this) {
            // The listener is cleared first, so events arriving during shutdown are not forwarded.
            setListener(null);

            if (observer != null) {
                observer.stopWatching();
                observer = null;
            }

            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException ignore) {
                } finally {
                    channel = null;
                }
            }
        }
    }

    final class FileChangeObserver extends FileObserver {

        FileChangeObserver(String path) {
            // Only MODIFY events are requested.
            super(path, FileObserver.MODIFY);
        }

        @Override
        public void onEvent(int event, String path) {
            // This lock is the observer object, not the outer stream.
            synchronized (this) {
                if (listener != null) {
                    listener.onStreamExtended();
                }
            }
        }
    }
}
