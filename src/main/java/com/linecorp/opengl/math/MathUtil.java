package com.linecorp.opengl.math;

import android.graphics.RectF;

public class MathUtil
{
    public static double PI = Math.PI;
    public static double TWO_PI = PI * 2;
    public static double HALF_PI = PI / 2;

    public static int normalizeDegrees(int degrees)
    {
        // Java's % keeps the sign of the dividend: -90 stays -90, then becomes 270.
        degrees = degrees % 360;
        return degrees < 0 ? degrees + 360 : degrees;
    }

    /**
     * Removes at most one 2*PI: 7.0 becomes about 0.717, but 4*PI only becomes 2*PI.
     */
    public static double wrapRadians(double radians)
    {
        // Wrap once toward the [-PI, PI] range
        if (radians > PI)
        {
            radians = radians - TWO_PI;
        }
        else if (radians < -PI)
        {
            radians = radians + TWO_PI;
        }
        
        return radians;
    }

    public static double log2(double value)
    {
        // Change of base: log2(8) = ln 8 / ln 2 = 3, within rounding; 0 gives -Infinity.
        return Math.log(value) / Math.log(2);
    }

    /**
     * Rotate {@link RectF} by degrees
     * @param rect {@link RectF} to rotate.
     * @param rtW Source rectangle width
     * @param rtH Source rectangle height
     * @param degrees Rotation degrees
     */
    public static void rotateRect(RectF rect, float rtW, float rtH, int degrees)
    {
        // Only exact 90, 180 and 270 change rect; -90 or 450 leave it untouched.
        float temp;
        // The pairs are swapped first because the mirror reads the swapped values. With rtW 100,
        // (10, 20, 30, 40) becomes (20, 70, 40, 90).
        if (degrees == 90)
        {
            temp = rect.left;
            rect.left = rect.top;
            rect.top = temp;

            temp = rect.right;
            rect.right = rect.bottom;
            rect.bottom = temp;

            temp = rect.top;
            rect.top = rtW - rect.bottom;
            rect.bottom = rtW - temp;
        }
        else if (degrees == 180)
        {
            temp = rect.top;
            rect.top = rtH - rect.bottom;
            rect.bottom = rtH -temp;

            temp = rect.left;
            rect.left = rtW - rect.right;
            rect.right = rtW - temp;
        }
        else if (degrees == 270)
        {
            temp = rect.left;
            rect.left = rect.top;
            rect.top = temp;

            temp = rect.right;
            rect.right = rect.bottom;
            rect.bottom = temp;

            temp = rect.left;
            rect.left = rtH - rect.right;
            rect.right = rtH - temp;
        }
    }

    /**
     * Wrap degrees once toward the range [-180, 180] and clamp to [min, max].
     * @param degrees The degrees to be clamped
     * @param min The minimum degrees to clamp
     * @param max The maximum degrees to clamp
     * @return the clamped degrees
     */
    public static double clampDegrees(double degrees, double min, double max)
    {
        if (degrees > 180)
        {
            degrees -= 360;
        }
        else if (degrees < -180)
        {
            degrees += 360;
        }

        // If min exceeds max the result is always min.
        return Math.max(min, Math.min(max, degrees));
    }

    /**
     * Normalize the degrees to the range [0, 360).
     * Negative degrees are permitted to use.
     * If {@code Float.INFINITY} or {@code Float.NaN} is passed as {@code degrees}, the result returns {@code Float.NaN}.
     */
    public static float normalizeDegrees(float degrees)
    {
        degrees = degrees % 360.0f;
        return degrees < 0 ? degrees + 360.0f : degrees;
    }

    public static boolean isPowerOfTwo(final int value)
    {
        // A power of two has one set bit, which value - 1 clears: 8 & 7 is 0, 12 & 11 is 8. value
        // > 0 excludes 0 and Integer.MIN_VALUE.
        return value > 0 && ((value & (value - 1)) == 0);
    }

    public static int powerOfTwo(int exp)
    {
        if (exp < 0)
        {
            return 0;
        }
        if (exp == 0)
        {
            return 1;
        }
        // 2^31 does not fit an int, so larger exponents saturate.
        if (exp > 30)
        {
            return Integer.MAX_VALUE;
        }
        return 2 << (exp - 1);
    }

    /**
     * Obtain the floor of the logarithm of n based 2
     * @param n The number to calculate logarithm based 2
     * @return floor of logarithm based 2 of n, or 0 if n is not positive
     */
    public static int floorLog2(int n)
    {
        if (n <= 0)
        {
            return 0;
        }
        int log2f = 0;

        // Binary search for the highest set bit: 1000 (0x3E8) adds 8 here, then 1 below, giving 9.
        if ((n & ~0xFFFF) != 0)
        {
            n >>= 16;
            log2f |= 16;
        }
        if ((n & 0xFF00) != 0)
        {
            n >>= 8;
            log2f |= 8;
        }
        if ((n & 0xF0) != 0)
        {
            n >>= 4;
            log2f |= 4;
        }
        if ((n & 0xC) != 0)
        {
            n >>= 2;
            log2f |= 2;
        }
        if ((n & 0x2) != 0)
        {
            log2f |= 1;
        }
        return log2f;
    }
}
