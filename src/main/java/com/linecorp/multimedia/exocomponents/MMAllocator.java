package com.linecorp.multimedia.exocomponents;

import com.google.android.exoplayer.upstream.Allocation;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.util.Assertions;
import com.google.android.exoplayer.util.Util;
import com.linecorp.multimedia.exceptions.MMOutOfMemoryException;

import java.util.Arrays;

/**
 * Pools fixed-length byte arrays, wrapped in Allocation objects, for ExoPlayer's Allocator
 * interface. allocatedCount counts the arrays handed out, and returned arrays go onto a stack in
 * availableAllocations, which the next a() reuses last-in first-out. a(int) trims that stack, b()
 * reports the bytes in use, and b(int) blocks until releases bring that total down to a limit.
 * Every method that touches the counts is synchronized on the instance, which is also the monitor
 * that b(int) waits on and a(Allocation) notifies.
 */
public class MMAllocator implements Allocator {

    private final byte[] target;
    private final int allocationLength;

    private int allocatedCount;
    private int availableCount;
    private Allocation[] availableAllocations;


    /**
     * @param individualAllocationSize The length of each individual {@link Allocation}.
     */
    public MMAllocator(int individualAllocationSize) {
        this(individualAllocationSize, (byte) 0);
    }

    private MMAllocator(int individualAllocationSize, byte unused) {
        Assertions.a();
        Assertions.a();

        this.allocationLength = individualAllocationSize;

        availableCount = 0;
        // Starts with room for 100 spare allocations. a(Allocation) doubles the array when it is
        // full, so the 101st spare allocation grows it to 200 slots.
        availableAllocations = new Allocation[100];

        target = null;
    }

    @Override
    public final synchronized Allocation a() {
        allocatedCount++;
        if (availableCount > 0) {
            // Pops the most recently returned allocation and clears its slot, so the pool no
            // longer holds a reference to it.
            Allocation allocation = availableAllocations[--availableCount];
            availableAllocations[availableCount] = null;
            return allocation;
        } else {
            try {
                return new Allocation(new byte[allocationLength]);
            } catch (OutOfMemoryError e) {
                // Undoes the count for the failed allocation and trims the idle pool through a(0)
                // so its arrays can be collected, then rethrows unchecked.
                // MMOutOfMemoryException.isOutOfMemory recognises the result.
                allocatedCount--;
                a(0);
                throw new MMOutOfMemoryException(e);
            }
        }
    }

    @Override
    public final synchronized void a(Allocation allocation) {
        Assertions.a();
        allocatedCount--;
        if (availableCount == availableAllocations.length) {
            availableAllocations = Arrays.copyOf(availableAllocations, availableAllocations.length * 2);
        }
        availableAllocations[availableCount++] = allocation;
        // Wakes any thread blocked in b(int), which then rechecks the bytes in use.
        notifyAll();
    }

    @Override
    public final synchronized void a(int targetPoolSize) {
        int targetAllocationCount = Util.a(targetPoolSize, allocationLength);
        // Arrays still in use count toward the target. Math.max keeps the spare count at zero or
        // above when more arrays are handed out than the target allows.
        int targetAvailableCount = Math.max(0, targetAllocationCount - allocatedCount);
        if (targetAvailableCount >= availableCount) {
            // We're already at or above the requested limit.
            return;
        }
        if (target != null) {
            // Some of the available allocations can be released.
            int lowIndex = 0;
            int highIndex = availableCount - 1;
            while (lowIndex <= highIndex) {
                Allocation lowAllocation = availableAllocations[lowIndex];
                if (lowAllocation.a == target) {
                    lowIndex++;
                } else {
                    Allocation highAllocation = availableAllocations[lowIndex];
                    if (highAllocation.a != target) {
                        highIndex--;
                    } else {
                        availableAllocations[lowIndex] = highAllocation;
                        availableAllocations[highIndex] = lowAllocation;
                        lowIndex++;
                        highIndex--;
                    }
                }
            }
            targetAvailableCount = Math.max(targetAvailableCount, lowIndex);
            if (targetAvailableCount >= availableCount) {
                // We're already at or above the requested limit.
                return;
            }
        }
        // Nulls the slots above the new top so those arrays can be collected. For example, 10
        // spares with a target of 4 clear slots 4 to 9 and leave 4.
        Arrays.fill(availableAllocations, targetAvailableCount, availableCount, null);
        availableCount = targetAvailableCount;
    }

    @Override
    public final synchronized int b() {
        // Counts only the arrays handed out, not the pooled spares; for example, 3 × 65536 =
        // 196,608 bytes.
        return allocatedCount * allocationLength;
    }

    @Override
    public final synchronized void b(int limit) throws InterruptedException {
        // The while loop rechecks after every wake-up, because a single release may not bring the
        // total down far enough.
        while (b() > limit) {
            // Block until there are allocations available.
            wait();
        }

    }

    @Override
    public final int c() {
        return allocationLength;
    }
}
