package com.linecorp.recorder.util;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.os.Build;

import java.nio.Buffer;
import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class SampleBufferHolder {

    public ByteBuffer buffer;
    public MediaCodec.BufferInfo info;

    public SampleBufferHolder(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        this.buffer = buffer;
        this.info = info;
    }

    /**
     * @param src The buffer to fill from.
     * @param srcInfo The buffer information of the buffer to fill from.
     * @param dest The destination buffer to be written to.
     * @return Copied data size.
     */
    public static int copyInto(ByteBuffer src, MediaCodec.BufferInfo srcInfo, SampleBufferHolder dest) {
        return copySample(src, srcInfo, dest.buffer, dest.info);
    }

    /**
     * @param src The holder to fill from.
     * @param dest The destination buffer to be written to.
     * @param destInfo The buffer information of the destination buffer.
     * @return Copied data size.
     */
    public static int copyFrom(SampleBufferHolder src, ByteBuffer dest, MediaCodec.BufferInfo destInfo) {
        return copySample(src.buffer, src.info, dest, destInfo);
    }

    private static int copySample(ByteBuffer src, MediaCodec.BufferInfo srcInfo, ByteBuffer dest, MediaCodec.BufferInfo destInfo) {
        int offset = dest.position();
        // The destination takes the source's byte order.
        dest.order(src.order());

        int remaining = src.remaining();
        int destRemaining = dest.remaining();

        int copiedSize;
        // On a partial copy, srcInfo is rewritten to describe the leftover with the same time and
        // flags, so the rest can be copied later. For example, 1000 bytes into 600 free copies 600
        // and leaves size 400.
        if (remaining > destRemaining) {
            copiedSize = destRemaining;

            // Copy only as much as fits and leave the rest in the source.
            int oldLimit = src.limit();
            ((Buffer) src).limit(src.position() + destRemaining);

            dest.put(src);

            ((Buffer) src).limit(oldLimit);

            destInfo.set(offset, copiedSize, srcInfo.presentationTimeUs, srcInfo.flags);
            srcInfo.set(src.position(), src.remaining(), srcInfo.presentationTimeUs, srcInfo.flags);
        } else {
            copiedSize = remaining;
            dest.put(src);
            ((Buffer) dest).flip();
            // The size is taken from srcInfo.size, not from the bytes copied, so srcInfo must
            // match the source's remaining bytes.
            destInfo.set(offset, srcInfo.size, srcInfo.presentationTimeUs, srcInfo.flags);
        }

        return copiedSize;
    }
}
