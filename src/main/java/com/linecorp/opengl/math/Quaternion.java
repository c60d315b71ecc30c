/*
 * Rotation quaternion stored in the inherited four-float array, with x, y, z at indices 0 to 2 and
 * the scalar w at index 3, starting as the identity. Rotations are built with setAxisAngle,
 * combined in place with multiply or premultiply, kept at unit length with normalize, and written
 * into a Matrix4F with toMatrix. Every operation changes this instance and only reads its
 * argument. The matrix conversion assumes the quaternion is already unit length.
 */
package com.linecorp.opengl.math;

public class Quaternion extends Vector4F {

    public Quaternion scratch;

    /**
     * Constructs the identity quaternion.
     */
    public Quaternion() {
        // Create identity quaternion by setting x, y, and z to 0, and w to 1
        values[0] = 0.0f;
        values[1] = 0.0f;
        values[2] = 0.0f;
        values[3] = 1.0f;
    }

    /**
     * Used only by clone; the copy gets its own values array, filled from the source.
     */
    private Quaternion(Quaternion other) {
        values[0] = other.values[0];
        values[1] = other.values[1];
        values[2] = other.values[2];
        values[3] = other.values[3];
    }

    @Override
    public final void setValues(float x, float y, float z, float w) {
        values[0] = x;
        values[1] = y;
        values[2] = z;
        values[3] = w;
    }

    public final void copyFrom(Quaternion other) {
        values[0] = other.values[0];
        values[1] = other.values[1];
        values[2] = other.values[2];
        values[3] = other.values[3];
    }

    /**
     * Normalizes a quaternion.
     */
    public final void normalize() {
        // Each component is divided by the length in double and narrowed back to float. A zero
        // quaternion gives 0/0, so every component becomes NaN. Example: (0, 0, 3, 4) has length 5
        // and becomes (0, 0, 0.6, 0.8).
        double length = Math.sqrt(lengthSquared());

        values[0] /= length;
        values[1] /= length;
        values[2] /= length;
        values[3] /= length;
    }

    public final double lengthSquared() {
        // The products and their sum are computed in float, and only the result is widened to
        // double.
        return values[3] * values[3] +
               values[0] * values[0] +
               values[1] * values[1] +
               values[2] * values[2];
    }

    /**
     * Multiplies a quaternion by another.
     */
    public final void multiply(Quaternion other) {
        // Sets this to this × other (the Hamilton product, with this on the left), so the result
        // rotates by other first and then by this. All four results go to temporaries before any
        // write because each formula reads every original component, which also keeps the result
        // correct when other is this.
        float nx = values[3] * other.values[0] + values[0] * other.values[3] + values[1] * other.values[2] - values[2] * other.values[1];
        float ny = values[3] * other.values[1] + values[1] * other.values[3] + values[2] * other.values[0] - values[0] * other.values[2];
        float nz = values[3] * other.values[2] + values[2] * other.values[3] + values[0] * other.values[1] - values[1] * other.values[0];
        float nw = values[3] * other.values[3] - values[0] * other.values[0] - values[1] * other.values[1] - values[2] * other.values[2];
        values[0] = nx;
        values[1] = ny;
        values[2] = nz;
        values[3] = nw;
    }

    public final void premultiply(Quaternion other) {
        // The same product with the operands swapped, so this becomes other × this.
        float nx = other.values[3] * values[0] + other.values[0] * values[3] + other.values[1] * values[2] - other.values[2] * values[1];
        float ny = other.values[3] * values[1] + other.values[1] * values[3] + other.values[2] * values[0] - other.values[0] * values[2];
        float nz = other.values[3] * values[2] + other.values[2] * values[3] + other.values[0] * values[1] - other.values[1] * values[0];
        float nw = other.values[3] * values[3] - other.values[0] * values[0] - other.values[1] * values[1] - other.values[2] * values[2];
        values[0] = nx;
        values[1] = ny;
        values[2] = nz;
        values[3] = nw;
    }

    /**
     * Sets the quaternion to the specified axis/angle.
     */
    public final void setAxisAngle(double fAngle, Vector3F axis) {
        // fAngle is in radians and is halved because a quaternion holds the sine and cosine of
        // half the rotation. The axis is used as given, so it must be unit length for a unit
        // result. Example: π/2 about (0, 0, 1) gives (0, 0, 0.7071, 0.7071).
        double halfAngle = fAngle / 2.0;
        double sin = Math.sin(halfAngle);

        values[0] = (float) (sin * axis.values[0]);
        values[1] = (float) (sin * axis.values[1]);
        values[2] = (float) (sin * axis.values[2]);
        values[3] = (float) (Math.cos(halfAngle));
    }

    public final void toMatrix(Matrix4F mat) {
        // Fills mat column by column (elements[col*4 + row]) with the rotation part, leaves the
        // translation at zero and sets elements[15] to 1. The 1 - 2y² - 2z² diagonal form is a
        // pure rotation only for a unit quaternion. The identity quaternion yields the identity
        // matrix.
        double x = values[0];
        double y = values[1];
        double z = values[2];
        double w = values[3];

        mat.elements[0] = (float) (1.0f - 2.0f * y * y - 2.0f * z * z);
        mat.elements[1] = (float) (2.0f * x * y + 2.0f * w * z);
        mat.elements[2] = (float) (2.0f * x * z - 2.0f * w * y);
        mat.elements[3] = 0.0f;

        mat.elements[4] = (float) (2.0f * x * y - 2.0f * w * z);
        mat.elements[5] = (float) (1.0f - 2.0f * x * x - 2.0f * z * z);
        mat.elements[6] = (float) (2.0f * y * z + 2.0f * w * x);
        mat.elements[7] = 0.0f;

        mat.elements[8] = (float) (2.0f * x * z + 2.0f * w * y);
        mat.elements[9] = (float) (2.0f * y * z - 2.0f * w * x);
        mat.elements[10] = (float) (1.0f - 2.0f * x * x - 2.0f * y * y);
        mat.elements[11] = 0.0f;

        mat.elements[12] = 0.0f;
        mat.elements[13] = 0.0f;
        mat.elements[14] = 0.0f;
        mat.elements[15] = 1.0f;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "values[0]: " + values[0] + " values[1]: " + values[1] + " values[2]: " + values[2] + " values[3]: " + values[3];
    }

    /**
     * @see java.lang.Object#clone()
     */
    @Override
    public Object clone() {
        // create a new object of the same class as this object
        return new Quaternion(this);
    }

    @Override
    public boolean equals(Object other) {
        //a null object is not equal to anything.
        if (null == other) {
            return false;
        }

        if (!(other instanceof Quaternion)) {
            return false;
        }

        Quaternion comp = (Quaternion) other;
        // Components are compared with ==, so NaN components never match and 0.0f equals -0.0f.
        // Only another Quaternion can be equal.
        return ((comp.values[0] == values[0])
                && (comp.values[1] == values[1])
                && (comp.values[2] == values[2])
                && (comp.values[3] == values[3]));
    }

}
