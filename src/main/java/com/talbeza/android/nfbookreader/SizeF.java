package com.talbeza.android.nfbookreader;

import android.graphics.RectF;

/**
 * width, height をコンストラクタで与え、値の変更も不可能な Immutable なクラス。
 */
public final class SizeF {
    /**
     * -0.0f を 0.0f に、NaN を Float.NaN に丸める。
     *
     * @param value 変換したい値
     * @return 与えられた value が NaN の場合 Float.NaN、value が 0.0f なら 0.0f、それ以外の場合 value
     */
    private static float normalizeZero(float value) {
        // NaN is mapped to the canonical Float.NaN, so every NaN has the same raw bits.
        if (Float.isNaN(value)) {
            return Float.NaN;
        }
        // -0.0f == 0.0f is true, so -0.0f is replaced by +0.0f here. equalsExact compares raw
        // bits, where the two zeros would differ.
        if (value == 0.0f) {
            return 0.0f;
        }
        return value;
    }

    /**
     * 矩形の横幅
     */
    public final float width;
    /**
     * 矩形の高さ
     */
    public final float height;

    public SizeF(float width, float height) {
        // Both values are normalized, so sizes that compare equal as floats also have equal raw
        // bits.
        this.width = normalizeZero(width);
        this.height = normalizeZero(height);
    }

    /**
     * 引数 value 倍した新しい SizeF を返す。
     *
     * @param value 倍率
     * @return 新しい SizeF
     */
    public final SizeF scaleBy(float value) {
        // The result is normalized again. For example, (2, 0) scaled by -1 gives (-2, 0.0f), not
        // -0.0f.
        return new SizeF(this.width * value, this.height * value);
    }

    @Override
    public final boolean equals(Object object) {
        return object instanceof SizeF && this.equalsExact((SizeF) object);
    }

    public final boolean equalsExact(SizeF size) {
        if (size == null) {
            return false;
        }
        // Raw bits are compared, so NaN equals NaN. This works because the constructor has already
        // normalized both zeros and NaN.
        final int thisWidth = Float.floatToRawIntBits(this.width);
        final int thisHeight = Float.floatToRawIntBits(this.height);
        final int thatWidth = Float.floatToRawIntBits(size.width);
        final int thatHeight = Float.floatToRawIntBits(size.height);
        return thisWidth == thatWidth && thisHeight == thatHeight;
    }

    @Override
    public final int hashCode() {
        final int width = Float.floatToRawIntBits(this.width);
        // The width bits are mixed using both halves, and the hash is computed from the same raw
        // bits that equalsExact compares.
        return (width << 16) ^ (width >>> 16) ^ Float.floatToRawIntBits(this.height);
    }

    /**
     * 左上隅が原点で、右下隅が (this.width, this.height) であるような RectF を返す。
     */
    public final RectF toRectF() {
        return new RectF(0.0f, 0.0f, 0.0f + this.width, 0 + this.height);
    }
}
