package jp.quatenex.toybox.drawablefactory;

import android.os.Build;

import java.util.concurrent.locks.ReentrantLock;

/**
 * 비트맵 데이터와 참조 카운트를 잠금과 함께 보관하는 홀더.
 */
public class BitmapHolder {

    /**
     * Bytes held by the data. Throws RuntimeException if there is neither a bitmap nor a native
     * image; negative sizes become 0.
     */
    public static long sizeOf(BitmapData data) {
        // API level 11 이하에서는 rowBytes * height 로 계산
        int allocSize = 0;
        // Bitmap.getByteCount only exists from API 12, so older levels multiply row bytes by
        // height, e.g. 400 * 300 = 120000.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
            int bytesPerRow;
            if (data.bitmap != null) {
                bytesPerRow = data.bitmap.getRowBytes();
            } else {
                if (data.nativeImage == null) {
                    throw new RuntimeException();
                }
                bytesPerRow = data.nativeImage.getRowBytes();
            }
            int rows;
            if (data.bitmap != null) {
                rows = data.bitmap.getHeight();
            } else {
                if (data.nativeImage == null) {
                    throw new RuntimeException();
                }
                rows = data.nativeImage.getHeight();
            }
            allocSize = (int) (bytesPerRow * rows);
        } else if (data.bitmap != null) {
            allocSize = data.bitmap.getByteCount();
        } else {
            if (data.nativeImage == null) {
                throw new RuntimeException();
            }
            allocSize = data.nativeImage.getByteCount();
        }
        if (allocSize < 0) {
            allocSize = 0;
        }
        return allocSize;
    }

    /**
     * retain() rejects any negative count; isReleased() matches only -2.
     */
    volatile int refCount;

    BitmapData bitmapData;
    boolean autoRecycle = true;
    public final ReentrantLock lock = new ReentrantLock();

    BitmapCache cache = null;

    int width;

    int height;

    public BitmapHolder() {
        cache = null;
        autoRecycle = true;
    }

    BitmapHolder(BitmapCache bc, boolean autoRecycle) {
        cache = bc;
        this.autoRecycle = autoRecycle;
    }

    /**
     * Acquires the lock and returns the live bitmap data, or null.
     * The lock is kept in both cases; the caller must release it.
     */
    public final BitmapData obtain() {
        // The lock is taken on every call, even when returning null; each call needs its own
        // unlock.
        lock.lock();
        if (bitmapData != null && !bitmapData.isRecycled()) {
            return bitmapData;
        }
        return null;
    }

    /**
     * thread-safe code. increases the reference count.
     */
    public final void retain() {
        lock.lock();
        try {
            if (refCount < 0) {
                throw new IllegalStateException("Alread released BitmapHolder.");
            }
            refCount++;
        } finally {
            lock.unlock();
        }
    }

	/**
	 * thread-safe code
	 *
	 * @param data 새로 교체할 데이터
	 * @return 이미 해제된 홀더이면 false
	 */
	public final boolean replaceBitmapData(BitmapData data) {
		lock.lock();
		try {
			// A released holder drops its data and refuses the new data, so it is never revived.
			if (refCount < 0) {
				bitmapData = null;
				return false;
			}
			bitmapData = data;
		} finally {
			lock.unlock();
		}
		return true;
	}

    final boolean isReleased() {
        return refCount == -2;
    }
}
