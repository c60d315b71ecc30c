/*
 * Four-float vector with public storage that Quaternion extends. It only sets, copies, compares
 * and takes dot products, leaving what the components mean to subclasses.
 */
package com.linecorp.opengl.math;

/**
 * A 4D vector without normalizing or length computations.
 */
public class Vector4F {

    /**
     * The data for the vector.
     */
    public final float[] values = new float [4];

    public Vector4F() {
        // No initialization needed.
    }

    private Vector4F(Vector4F other) {
        values[0] = other.values[0];
        values[1] = other.values[1];
        values[2] = other.values[2];
        values[3] = other.values[3];
    }

    /**
     * Not final here; Quaternion overrides it as final with the same index order.
     */
    public void setValues(float x, float y, float z, float w) {
        values[0] = x;
        values[1] = y;
        values[2] = z;
        values[3] = w;
    }

    /**
     * Performs "this dot other".
     */
    public final float dot(Vector4F other) {
        // Example: (1, 0, 0, 1) · (0, 2, 0, 3) = 0 + 0 + 0 + 3 = 3.
        return values[0] * other.values[0] + values[1] * other.values[1] + values[2] * other.values[2] + values[3] * other.values[3];
    }

    @Override
    public String toString() {
        return "values[0]: " + values[0] + " values[1]: " + values[1] + " values[2]: " + values[2] + " values[3]: " + values[3];
    }

    @Override
    public Object clone() {
        // Returns a plain Vector4F even when called on a subclass that does not override clone.
        return new Vector4F(this);
    }

    @Override
    public boolean equals(Object other) {
        //a null object is not equal to anything.
        if (null == other) {
            return false;
        }

        if (!(other instanceof Vector4F)) {
            return false;
        }

        Vector4F comp = (Vector4F) other;
        // Accepts any Vector4F subclass, so from this side a Vector4F and a Quaternion with equal
        // components compare equal.
        return ((comp.values[0] == values[0])
                && (comp.values[1] == values[1])
                && (comp.values[2] == values[2])
                && (comp.values[3] == values[3]));
    }

}
