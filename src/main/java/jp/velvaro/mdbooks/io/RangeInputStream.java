/*
 * Presents a window of a ContentStream as an InputStream: start is the window's absolute offset,
 * end is its size, and position counts from start. Reads are clamped to the window and become
 * positional reads at start + position. mark, reset and skip only move position and never touch
 * the underlying stream.
 */
package jp.velvaro.mdbooks.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * 指定されたバイト範囲の読み取りを行うための{@link InputStream}実装
 */
final class RangeInputStream extends InputStream {
    private long position;                  // 現在の読み取り位置
    private long markPosition = -1;         // マークを指した位置
    private ContentStream stream;
    private long start;                     // 読み取り開始位置
    private long end;                       // 読み取り開始位置からのオフセット（読み取り範囲のサイズ）

    /**
     * 読み取り範囲を指定して{@link RangeInputStream}をインスタンス化します。
     *
     * @param stream 読み取り対象のストリーム
     * @param start  読み取り開始位置
     * @param end    読み取り開始位置からのオフセット
     */
    public RangeInputStream(ContentStream stream, long start, long end) {
        this.stream = stream;
        this.start = start;
        this.end = end;
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public int available() throws IOException {
        return (int) (end - position);
    }

    @Override
    public void close() throws IOException {
        // Only clears position and mark; the shared ContentStream stays open.
        position = 0;
        markPosition = -1;
    }

    @Override
    public void mark(int readLimit) {
        // readLimit is unused because rewinding is plain arithmetic.
        this.markPosition = position;
    }

    @Override
    public int read() throws IOException {
        if (available() == 0) {
            return -1;
        }
        byte[] blob = new byte[1];
        read(blob, 0, 1);
        return blob[0] & 0xFF;
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {

        if (byteOffset < 0 || byteCount < 0 || byteOffset + byteCount > buffer.length) {
            throw new IndexOutOfBoundsException();
        }

        final int available = available();
        if (available == 0) {
            return -1;
        }
        if (byteCount == 0) {
            return 0;
        }

        // Example: with start 100, end 50 and position 45, a request for 10 wraps 5 bytes and
        // reads at offset 145.
        final ByteBuffer result = ByteBuffer.wrap(buffer, byteOffset, Math.min(byteCount, available));
        final int read = stream.read(result, start + position);
        // A -1 from the stream leaves position unchanged.
        position += Math.max(read, 0);

        return read;
    }

    @Override
    public synchronized void reset() throws IOException {
        // 無効な位置でResetされた場合
        if (markPosition < 0) {
            // Reset without an earlier mark is rejected.
            throw new IOException();
        }
        this.position = markPosition;
    }

    @Override
    public long skip(long byteCount) throws IOException {
        // Example: skipping 100 with 20 bytes left moves 20 and returns 20.
        byteCount = Math.min(byteCount, available());
        this.position += byteCount;
        return byteCount;
    }
}
