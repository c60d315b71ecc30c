/*
 * Immutable integer width and height that can be compared by value and converted to a float SizeF
 * or to a Rect or RectF anchored at the origin.
 */
package com.talbeza.android.nfbookreader;

import android.graphics.Rect;
import android.graphics.RectF;

/**
 * 整数値を使用して指定される Rect のサイズを表す。
 * width, height をコンストラクタで与え、値の変更も不可能な immutable なクラス。
 */
public final class Size2D {
    public final int width;
    public final int height;

    public Size2D(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public final boolean equals(Object object) {
        // Delegates to sameSizeAs, so only another Size2D with equal width and height is equal.
        return object instanceof Size2D && this.sameSizeAs((Size2D) object);
    }

    public final boolean sameSizeAs(Size2D size) {
        return size != null && this.width == size.width && this.height == size.height;
    }

    @Override
    public final int hashCode() {
        // Width shifted left 16 bits, ORed with height: 100x200 gives 6553600 | 200 = 6553800;
        // larger or negative values may collide, which still keeps equal sizes hashing equally.
        return (this.width << 16) | this.height;
    }

    public final SizeF toSizeF() {
        return new SizeF(this.width, this.height);
    }

    /**
     * 左上隅が原点で、右下隅が (this.width, this.height) であるような Rect を返す。
     */
    public final Rect toRect() {
        return new Rect(0, 0, 0 + this.width, 0 + this.height);
    }

    /**
     * 左上隅が原点で、右下隅が (this.width, this.height) であるような RectF を返す。
     */
    public final RectF toRectF() {
        return new RectF(0.0f, 0.0f, 0.0f + (float) this.width, 0.0f + (float) this.height);
    }
}
