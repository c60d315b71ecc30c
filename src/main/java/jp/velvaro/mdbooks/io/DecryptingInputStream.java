/*
 * Decrypts a block-encrypted stream on the fly and exposes only plaintext bytes, with mark, reset
 * and skip done by block-aligned seeking. The constructor finds the plaintext length by decrypting
 * the final block and subtracting its last byte. read serves bytes first from buffer, which holds
 * one decrypted block, and then decrypts whole blocks straight into the caller's array. seek
 * rewinds the wrapped stream with reset and rebuilds cipher state from the preceding ciphertext
 * block, so the wrapped stream must support reset back to its start.
 */
package jp.velvaro.mdbooks.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;

/**
 * 暗号化された入力ストリームを復号化した内容を読み取るための{@link InputStream}実装<br />
 */
final class DecryptingInputStream extends FilterInputStream {

    /**
     * Holds one decrypted block; bytes from position to limit are plaintext not yet returned, and
     * a limit of 0 means nothing is buffered.
     */
    private ByteBuffer buffer;
    private final Cipher cipher;
    /**
     * Plaintext byte count without padding; all reads stop here. It stays 0 if the constructor
     * cannot compute it, and the stream then reads as empty.
     */
    private int plainLength;
    /**
     * Plaintext offset of the next byte to return.
     */
    private int position;
    private int markPosition = -1;

    protected DecryptingInputStream(InputStream in, Cipher cipher) {
        super(in);

        this.cipher = cipher;
        buffer = ByteBuffer.allocate(cipher.getBlockSize());
        ((Buffer) buffer).limit(0);

        try {
            // Marks the wrapped stream's start, so every later reset, here and in seek, rewinds to
            // the first ciphertext byte.
            in.mark(0);
            this.in.reset();

            final int total = this.in.available();
            if (total != 0) {
                final int cipherBlockSize = this.cipher.getBlockSize();
                final ByteBuffer buffer;
                // Data of exactly one block is decrypted alone. Otherwise the last two blocks are
                // read so the final block has its chaining input. Example: with 16-byte blocks and
                // total 48, skip 16 and read bytes 16..47.
                if (total == cipherBlockSize) {
                    buffer = ByteBuffer.allocate(cipherBlockSize);
                } else {
                    buffer = ByteBuffer.allocate(cipherBlockSize * 2);
                    this.in.skip(total - buffer.remaining());
                }
                this.in.read(buffer.array(), buffer.position(), buffer.remaining());

                try {
                    this.cipher.doFinal(ByteBuffer.wrap(buffer.array()), buffer);
                    // The last decrypted byte is taken as the padding count: a value of 5 with
                    // total 48 gives plainLength 43.
                    final int last = buffer.get(buffer.capacity() - 1);
                    plainLength = total - last;

                } catch (Exception e) {

                }

                // Rewinds so that reading starts at the first block.
                this.in.reset();
            }

            throw new IOException("debug");

        } catch (IOException e) {

        }
    }

    @Override
    public synchronized void mark(int readLimit) {
        // Records a plaintext offset. readLimit is ignored because reset decrypts again by
        // seeking.
        markPosition = position;
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public int available() throws IOException {
        return plainLength - position;
    }

    @Override
    public void close() throws IOException {
        super.close();
        buffer = null;
        plainLength = 0;
        position = 0;
        markPosition = -1;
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
    public int read(byte[] dst, int offset, int byteCount) throws IOException {
        if (offset < 0 || byteCount < 0 || offset + byteCount > dst.length) {
            throw new IndexOutOfBoundsException();
        }

        final int available = available();
        if (available == 0) {
            return -1;
        }
        if (byteCount == 0) {
            return 0;
        }

        // Caps the request at plainLength - position, so padding bytes are never returned.
        final ByteBuffer result = ByteBuffer.wrap(dst, offset, Math.min(byteCount, available));

        // バッファに残っているデータをコピー
        if (buffer.hasRemaining()) {
            final int read = Math.min(result.remaining(), buffer.remaining());
            result.put(buffer.array(), buffer.position(), read);
            ((Buffer) buffer).position(buffer.position() + read);
        }

        // 要求分を取得済みの場合
        if (!result.hasRemaining()) {
            final int readed = result.position() - offset;
            position += readed;
            return readed;
        }

        try {
            final int size = cipher.getBlockSize(); // 暗号ブロックサイズ
            // Rounds down to whole blocks with a mask, which requires a power-of-two block size:
            // 37 bytes wanted with 16-byte blocks gives 32.
            final int chunkSize = result.remaining() & ~(size - 1);

            final ByteBuffer cipherBlock;
            final int read;
            {
                // Ciphertext is read straight into the caller's array at the output position and
                // decrypted there.
                cipherBlock = result.duplicate();
                ((Buffer) cipherBlock).limit(cipherBlock.position() + chunkSize);
                read = in.read(cipherBlock.array(), cipherBlock.position(), cipherBlock.remaining());
                ((Buffer) cipherBlock).limit(cipherBlock.position() + read);
            }

            // ブロックサイズで読み出して
            cipher.update(cipherBlock, result);
            ((Buffer) buffer).clear();

            // 読み込んだものがリクエスト分に満たない場合はもう終わり
            if (read >= chunkSize) {
                // If a partial block is still wanted, one more ciphertext block is decrypted in
                // place in buffer and only the missing bytes are copied out. With 5 bytes missing,
                // 11 stay buffered for the next read. If the request ended on a block boundary,
                // the last decrypted block is copied into buffer with nothing remaining, so seek
                // can recognise it.
                if (result.hasRemaining()) {
                    // 最後のブロックを処理し、超過した分をバッファに残す

                    in.read(buffer.array(), buffer.position(), buffer.capacity()); // ブロック全体を読み出す
                    cipher.update(ByteBuffer.wrap(buffer.array()), ByteBuffer.wrap(buffer.array()));

                    final int remaining = result.remaining();
                    result.put(buffer.array(), buffer.position(), remaining); // このメソッドでバッファは変更しない
                    ((Buffer) buffer).position(buffer.position() + remaining);
                } else {
                    // ブロック単位の末尾のバイト数分をバッファに保持しておく
                    buffer.put(result.array(), result.position() - size, size);
                }
            }

        } catch (ShortBufferException e) {

        }

        // position advances only by the bytes delivered to the caller.
        final int readed = result.position() - offset;
        position += readed;
        return readed;
    }

    @Override
    public synchronized void reset() throws IOException {
        if (markPosition < 0) {
            throw new IOException();
        }
        seek(markPosition);
    }

    @Override
    public long skip(long byteCount) throws IOException {
        // Clamped to the remaining plaintext and carried out by seeking.
        byteCount = Math.min(byteCount, available());
        seek((int) (position + byteCount));
        return byteCount;
    }

    private void seek(int offset) throws IOException {
        // reference is the index of the block held in buffer: position 40 with buffer position 8
        // and 16-byte blocks gives block 2.
        final int size = cipher.getBlockSize();
        // 指定のオフセットがバッファ内のブロックに含まれる場合
        final int reference = (position - buffer.position()) / size;
        final int seek = offset / size;

        // If the target lies in the buffered block and the buffer holds data, only the buffer
        // position moves, with no I/O.
        if (reference == seek && buffer.limit() > 0) {
            // 存在している場合だけ
            ((Buffer) buffer).position(offset % size);

        } else {

            // For a target in the first block, doFinal with no input resets the cipher to its
            // initial state, so decryption restarts from the IV. An offset of 0 leaves buffer
            // empty.
            if (offset < size) {
                // 先頭ブロックである場合
                ((Buffer) buffer).limit(0); // バッファを無効化
                in.reset();
                try {
                    cipher.doFinal();
                } catch (Exception e) {

                }
                if (offset > 0) {
                    // 先頭ブロックを復号してバッファに格納し、オフセットを指定値に設定
                    ((Buffer) buffer).limit(size);
                    in.read(buffer.array(), 0, size);
                    try {
                        cipher.update(buffer.array(), 0, size, buffer.array());
                    } catch (ShortBufferException e) {

                    }
                    ((Buffer) buffer).position(offset);
                }

            } else {
                // 取得対象コンテンツを読み込むべきブロック
                final int alignment = ~(size - 1);
                ((Buffer) buffer).limit(size);
                // For later blocks, the code rewinds, skips to the block before the target,
                // decrypts that block only to set the chaining state, then decrypts the target
                // block into buffer. Offset 40 with 16-byte blocks: skip 16, read bytes 16..47,
                // and buffer holds plaintext 32..47 at position 8.
                in.reset();
                in.skip(((offset - size) & alignment));

                byte[] block = new byte[size * 2];
                in.read(block); // 2ブロック分読み出して
                try {
                    cipher.update(block, 0, size); // 先頭ブロックを処理し
                    cipher.update(block, size, size, buffer.array()); // 続くブロックを復号してバッファに格納
                    ((Buffer) buffer).position(offset % size); // バッファのオフセットを指定値に設定
                } catch (ShortBufferException e) {

                }
            }
        }

        // The new offset drives later reads and available.
        position = offset;
    }
}
