/*
 * Three-float vector with public component storage, used as a plain value holder that can be set,
 * copied, compared and dotted. Quaternion.setAxisAngle reads an axis straight from its values
 * array.
 */
package com.linecorp.opengl.math;

/**
 * A 3D vector without normalizing or length computations.
 */
public class Vector3F {

    /**
     * Shared constants whose values array can still be written through set or directly, so a
     * change to one is seen by every user.
     */
    public static final Vector3F ZERO = new Vector3F(0.0f, 0.0f, 0.0f);
    public static final Vector3F ONE = new Vector3F(1.0f, 1.0f, 1.0f);
    public static final Vector3F UNIT_X = new Vector3F(1.0f, 0.0f, 0.0f);
    public static final Vector3F UNIT_Y = new Vector3F(0.0f, 1.0f, 0.0f);
    public static final Vector3F UNIT_Z = new Vector3F(0.0f, 0.0f, 1.0f);

    /**
     * the data for the vector.
     */
    public final float[] values = new float[3];

    public Vector3F() {
        // No initialization needed.
    }

    public Vector3F(float x, float y, float z) {
        values[0] = x;
        values[1] = y;
        values[2] = z;
    }

    /**
     * Backs clone, giving the copy its own array.
     */
    private Vector3F(Vector3F other) {
        values[0] = other.values[0];
        values[1] = other.values[1];
        values[2] = other.values[2];
    }

    public final void set(Vector3F other) {
        values[0] = other.values[0];
        values[1] = other.values[1];
        values[2] = other.values[2];
    }

    public final void set(float x, float y, float z) {
        values[0] = x;
        values[1] = y;
        values[2] = z;
    }

    /**
     * Performs "this dot other".
     */
    public final float dot(Vector3F other) {
        // Example: (1, 2, 3) · (4, 5, 6) = 4 + 10 + 18 = 32.
        return values[0] * other.values[0] + values[1] * other.values[1] + values[2] * other.values[2];
    }

    /**
     * @return the string representation of the vector.
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "values[0]: " + values[0] + " values[1]: " + values[1] + " values[2]: " + values[2];
    }

    @Override
    public boolean equals(Object other) {
        //a null object is not equal to anything.
        if (null == other) {
            return false;
        }

        if (!(other instanceof Vector3F)) {
            return false;
        }

        Vector3F comp = (Vector3F) other;
        // Components are compared with ==, so NaN never matches and 0.0f equals -0.0f.
        return ((comp.values[0] == this.values[0])
                && (comp.values[1] == this.values[1])
                && (comp.values[2] == this.values[2]));
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Builds the copy through the private constructor, so nothing here throws the declared
        // CloneNotSupportedException.
        return new Vector3F(this);
    }

}
