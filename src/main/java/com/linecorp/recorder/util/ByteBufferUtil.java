/*
 * Makes a standalone copy of a ByteBuffer's readable bytes, with the same capacity, direct or heap
 * kind and byte order, and leaves the source's position and limit as they were.
 */
package com.linecorp.recorder.util;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ByteBufferUtil {

    public static ByteBuffer copyBuffer(ByteBuffer buffer) {
        int position = buffer.position();
        int limit = buffer.limit();

        ByteBuffer copiedBuffer;
        if (buffer.isDirect()) {
            copiedBuffer = ByteBuffer.allocateDirect(buffer.capacity());
        } else {
            copiedBuffer = ByteBuffer.allocate(buffer.capacity());
        }
        copiedBuffer.order(buffer.order());
        copiedBuffer.put(buffer);
        ((Buffer) copiedBuffer).flip();

        // Restore old positions.
        ((Buffer) buffer).position(position);
        ((Buffer) buffer).limit(limit);

        // Example: a source with position 2 and limit 10 gives a copy with position 0 and limit 8.
        return copiedBuffer;
    }
}
