package com.linecorp.recorder.util;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.os.Build;
import android.util.SparseArray;

import com.linecorp.opengl.math.MathUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Pools reusable sample holders in power-of-two size buckets starting at 256 bytes. Direct and
 * heap buffers are kept apart so a request never gets the wrong kind.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class SampleBufferPool {
    // Buckets
    public final SparseArray<Queue<SampleBufferHolder>> directPools = new SparseArray<>();
    public final SparseArray<Queue<SampleBufferHolder>> heapPools = new SparseArray<>();

    /** Total size of buffers in the pool, in bytes. Counts only pooled buffers. */
    public long totalBytes;
    private final long maxBytes;
    private final int bucketSize = 256;

    private SampleBufferPool(long maxCapacity) {
        maxBytes = maxCapacity;
    }

    public SampleBufferPool() {
        this(DEFAULT_BUFFER_POOL_CAPACITY);
    }

    /** Creates a pool with the larger capacity. The argument is not used. */
    public SampleBufferPool(byte ignored) {
        this(LARGE_BUFFER_POOL_CAPACITY);
    }

    public final SampleBufferHolder wrap(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        // The holder matches the source's remaining size, directness and byte order. Its buffer
        // may be larger, rounded up to the bucket capacity.
        SampleBufferHolder holder = acquire(buffer.remaining(), buffer.isDirect(), buffer.order());
        SampleBufferHolder.copyInto(buffer, bufferInfo, holder);
        return holder;
    }

    /**
     * Recycle a buffer. It may destroy it (do nothing) if the buffer doesn't fit the bucket-based
     * size constraints. When pooled buffers exceed this buffer pool's limit, the pool is trimmed
     * to half of it.
     * <br>
     * Clear the buffer and its "info".
     */
    public final void recycle(SampleBufferHolder holder) {
        if (holder == null) {
            return;
        }

        // Clearing resets position to 0 and limit to capacity, so whoever acquires the holder next
        // sees the whole buffer.
        ByteBuffer buffer = holder.buffer;
        ((Buffer) buffer).clear();

        MediaCodec.BufferInfo bufferInfo = holder.info;
        bufferInfo.set(0, 0, 0, 0);

        // Only sizes produced by bucketCapacity are kept. Anything else, such as a 300-byte
        // buffer, is dropped after being cleared.
        if (!isPoolable(buffer.capacity())) {
            return;
        }

        int index = bucketIndex(buffer.capacity());
        SparseArray<Queue<SampleBufferHolder>> pools = buffer.isDirect() ? directPools : heapPools;
        Queue<SampleBufferHolder> pool = pools.get(index);
        if (pool == null) {
            pool = new LinkedList<>();
            pools.put(index, pool);
        }

        pool.add(holder);
        totalBytes += holder.buffer.capacity();
        // With the default 5 MiB limit, crossing it trims the pool down to 2.5 MiB, so trimming
        // does not run again on every later recycle.
        if (totalBytes > maxBytes) {
            trim(maxBytes / 2);
        }
    }

    /**
     * Free buffers until the total size of pooled buffers come below given <code>capacity</code>.
     */
    private void trim(long capacity) {
        int directSize = directPools.size();
        int heapSize = heapPools.size();

        // SparseArray keeps keys in ascending order, so walking positions from the end frees the
        // largest buckets first. The two arrays are paired by position, not by bucket index.
        int index = Math.max(directSize, heapSize) - 1;

        for (; index >= 0; index--) {
            Queue<SampleBufferHolder> directQueue = null;
            Queue<SampleBufferHolder> heapQueue = null;

            if (directSize > index) {
                int sizeKey = directPools.keyAt(index);
                directQueue = directPools.get(sizeKey);
            }

            if (heapSize > index) {
                int sizeKey = heapPools.keyAt(index);
                heapQueue = heapPools.get(sizeKey);
            }

            // Alternates one direct and one heap buffer until both queues at this position are
            // empty or the total reaches the target. Emptied queues stay in the arrays.
            while (directQueue != null || heapQueue != null) {
                if (directQueue != null) {
                    SampleBufferHolder holder = directQueue.poll();
                    if (holder == null) {
                        directQueue = null;
                    } else {
                        totalBytes -= holder.buffer.capacity();
                        if (totalBytes <= capacity) {
                            return;
                        }
                    }
                }

                if (heapQueue != null) {
                    SampleBufferHolder holder = heapQueue.poll();
                    if (holder == null) {
                        heapQueue = null;
                    } else {
                        totalBytes -= holder.buffer.capacity();
                        if (totalBytes <= capacity) {
                            return;
                        }
                    }
                }
            }
        }

    }

    /**
     * Get a pooled or new holder whose buffer has at least the given <code>capacity</code> and
     * property. Make sure to set <code>buffer.limit()</code> if you need to.
     */
    public final SampleBufferHolder acquire(int capacity, boolean isDirect, ByteOrder order) {
        // Looks only in the exact bucket; a larger bucket with free buffers is not used. A
        // capacity of 0 maps to bucket 0 and gives a 256-byte buffer.
        int index = bucketIndex(capacity);
        Queue<SampleBufferHolder> pool = isDirect ? directPools.get(index) : heapPools.get(index);
        SampleBufferHolder holder = (pool != null) ? pool.poll() : null;

        if (holder != null) {
            // The pool's byte count covers only idle buffers, so handing one out subtracts its
            // capacity. Byte order is set again because the previous user may have changed it.
            totalBytes -= holder.buffer.capacity();
            holder.buffer.order(order);
            return holder;
        }

        ByteBuffer buffer = allocate(capacity, isDirect);
        buffer.order(order);
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        return new SampleBufferHolder(buffer, bufferInfo);
    }

    private ByteBuffer allocate(int capacity, boolean isDirect) {
        capacity = bucketCapacity(capacity);
        return isDirect
                ? ByteBuffer.allocateDirect(capacity)
                : ByteBuffer.allocate(capacity);
    }

    private int bucketIndex(int capacity) {
        if (capacity <= bucketSize) {
            return 0;
        } else {
            // Round up to integral number of buckets
            int q, r;
            // Example: 700 bytes gives q = 2 and r = 188, so q becomes 3. floorLog2(3) = 1 and 3
            // is not a power of two, so the index is 2, a 1024-byte bucket.
            q = capacity / bucketSize;
            r = capacity % bucketSize;
            q += (r == 0) ? 0 : 1;

            // Find log2 of that...
            int index = MathUtil.floorLog2(q);

            // Round up power of 2 to accommodate any r...
            index += MathUtil.isPowerOfTwo(q) ? 0 : 1;

            // Say bucketSize was 256, then index goes like this:
            // capacity   index
            // 1..256        0
            // 257..512      1
            // 513..1024     2
            // 1025..2048    3
            // ...             so on...
            return index;
        }
    }

    private int bucketCapacity(int capacity) {
        // Always a power-of-two multiple of 256, which is exactly what isPoolable accepts back.
        return bucketSize * MathUtil.powerOfTwo(bucketIndex(capacity));
    }

    /**
     * A poolable buffer is a buffer whose size is a positive number multiple of the bucket's
     * capacity, and this multiple is a power of 2.
     */
    private boolean isPoolable(int bufferCapacity) {
        return bufferCapacity > 0
                && bufferCapacity % bucketSize == 0
                && MathUtil.isPowerOfTwo(bufferCapacity / bucketSize);
    }

    /**
     * Allocates buffers of various size in advance so a lack of buffer is seldom the case.
     */
    public final void preallocate() {
        // Default example: 5 MiB / 256 = 20480, whose log2 is about 14.3. That gives bucketCount =
        // 14 and diminisher = 7.
        final int bucketCount = (int) MathUtil.log2(maxBytes / (double) bucketSize);
        final int farthestBucketIndex = bucketIndex(Integer.MAX_VALUE);

        // diminishing by 2's exponent
        final int diminisherMax = 10;
        final int diminisher = (bucketCount / 2 <= diminisherMax) ? bucketCount / 2 : diminisherMax;

        // Bucket index increases by 1 whenever the bucket capacity doubles.
        // The scaler is the inverse proportional.
        for (int bucketIndex = 0; bucketIndex < diminisher && bucketIndex <= farthestBucketIndex; ++bucketIndex) {
            // Bucket i gets 2^(7 - i) buffers of 256 * 2^i bytes, which is 32 KiB per bucket.
            // Buckets 0 to 6 total 224 KiB, below the limit, so recycling them triggers no trim.
            int bucketCapacity = bucketSize * MathUtil.powerOfTwo(bucketIndex);
            int numBuffers = MathUtil.powerOfTwo(diminisher - bucketIndex);
            for (int bufferIndex = 0; bufferIndex < numBuffers; ++bufferIndex) {
                ByteBuffer buffer = allocate(bucketCapacity, true);
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                recycle(new SampleBufferHolder(buffer, info));
            }
        }
    }

    /** The default total capacity of pooled buffers. */
    private static final long DEFAULT_BUFFER_POOL_CAPACITY = 5 * 1_024 * 1_024;

    /** The larger total capacity of pooled buffers. */
    private static final long LARGE_BUFFER_POOL_CAPACITY = 10 * 1_024 * 1_024;
}
