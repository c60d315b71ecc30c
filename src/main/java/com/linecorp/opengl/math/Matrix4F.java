/*
 * Holds a 4x4 float matrix as sixteen values stored column by column: setAxisAngle puts the row 0,
 * column 1 rotation term at index 4, and translation sits in indices 12 to 14. The methods
 * overwrite the receiver in place. setIdentity, setAxisAngle and setReflection fill it from
 * scratch, multiply and premultiply combine it with another matrix, and getEulerAngles decomposes
 * it into three radian angles for a chosen AxisOrder. Only clone allocates a new matrix, through
 * the private copy constructor. The array is public and ZERO and IDENTITY are shared instances, so
 * every holder of them sees any write to their elements.
 */
package com.linecorp.opengl.math;

/**
 * A 4x4 matrix for 3D rotation and translation.
 */
public class Matrix4F
{
    /**
     * A constant zero matrix.
     */
    public static final Matrix4F ZERO = new Matrix4F(0, 0, 0, 0, 0, 0);

    /**
     * A constant identity matrix.
     */
    public static final Matrix4F IDENTITY = new Matrix4F(1, 1, 1, 0, 0, 1);

    /**
     * The values of this matrix.
     */
    public final float[] elements = new float[16];

    public Matrix4F parent;

    /**
     * The default constructor of Matrix4F.
     */
    public Matrix4F()
    {
        
    }

    /**
     * Constructs a matrix with the diagonal values (a, b, c, tz) and the
     * translation values (tx, ty, 0).
     * 
     * @param a the diagonal value of the x axis
     * @param b the diagonal value of the y axis
     * @param c the diagonal value of the z axis
     * @param tx the translation value of the x axis
     * @param ty the translation value of the y axis
     * @param tz the last diagonal value
     */
    public Matrix4F(float a, float b, float c, float tx, float ty, float tz)
    {
        // Every one of the sixteen slots is written, so nothing relies on the array's zero
        // initialisation. Index 14 is forced to 0 and tz goes to index 15. So ZERO gives sixteen
        // zeros, and IDENTITY, built from (1, 1, 1, 0, 0, 1), gets ones at indices 0, 5, 10 and
        // 15.
        elements[0] = a;
        elements[1] = 0;
        elements[2] = 0;
        elements[3] = 0;

        elements[4] = 0;
        elements[5] = b;
        elements[6] = 0;
        elements[7] = 0;

        elements[8] = 0;
        elements[9] = 0;
        elements[10] = c;
        elements[11] = 0;

        // tx and ty use the same slots 12 and 13 that setReflection fills with its plane offset.
        elements[12] = tx;
        elements[13] = ty;
        elements[14] = 0;
        elements[15] = tz;
    }
    
    /**
     * This is a private copy constructor of Matrix4F.
     * 
     * @param other Should never be nil.
     */
    private Matrix4F(Matrix4F other)
    {
        // Only the sixteen values are copied, so parent stays null in the new instance; clone
        // relies on this constructor.
        this.elements[0] = other.elements[0];
        this.elements[1] = other.elements[1];
        this.elements[2] = other.elements[2];
        this.elements[3] = other.elements[3];

        this.elements[4] = other.elements[4];
        this.elements[5] = other.elements[5];
        this.elements[6] = other.elements[6];
        this.elements[7] = other.elements[7];

        this.elements[8] = other.elements[8];
        this.elements[9] = other.elements[9];
        this.elements[10] = other.elements[10];
        this.elements[11] = other.elements[11];

        this.elements[12] = other.elements[12];
        this.elements[13] = other.elements[13];
        this.elements[14] = other.elements[14];
        this.elements[15] = other.elements[15];
    }
    
    /**
     * Copies the values of the supplied matrix into this matrix.
     * 
     * @param other Should never be nil.
     */
    public final void set(Matrix4F other)
    {
        // Each step reads and writes the same index, so passing this matrix itself leaves it
        // unchanged. A null argument throws NullPointerException on the first read, and parent is
        // never touched.
        this.elements[0] = other.elements[0];
        this.elements[1] = other.elements[1];
        this.elements[2] = other.elements[2];
        this.elements[3] = other.elements[3];

        this.elements[4] = other.elements[4];
        this.elements[5] = other.elements[5];
        this.elements[6] = other.elements[6];
        this.elements[7] = other.elements[7];

        this.elements[8] = other.elements[8];
        this.elements[9] = other.elements[9];
        this.elements[10] = other.elements[10];
        this.elements[11] = other.elements[11];

        this.elements[12] = other.elements[12];
        this.elements[13] = other.elements[13];
        this.elements[14] = other.elements[14];
        this.elements[15] = other.elements[15];
    }

    /**
     * Sets this matrix to the identity matrix.
     */
    public final void setIdentity()
    {
        // All sixteen slots are reset, including translation indices 12 to 14, so any earlier
        // rotation or offset is discarded.
        this.elements[0] = 1;
        this.elements[1] = 0;
        this.elements[2] = 0;
        this.elements[3] = 0;

        this.elements[4] = 0;
        this.elements[5] = 1;
        this.elements[6] = 0;
        this.elements[7] = 0;

        this.elements[8] = 0;
        this.elements[9] = 0;
        this.elements[10] = 1;
        this.elements[11] = 0;

        this.elements[12] = 0;
        this.elements[13] = 0;
        this.elements[14] = 0;
        this.elements[15] = 1;
    }

    /**
     * Sets this matrix to the rotation matrix defined by the supplied axis and
     * angle.
     * 
     * @param angle The angle to rotate in radians about the vector in
     *            counterclockwise direction.
     * @param axis Must be a unit vector.
     */
    public final void setAxisAngle(float angle, Vector3F axis)
    {
        // The shared factors are computed once: cos, sin and 1 - cos, the squared and pairwise
        // axis products scaled by 1 - cos, and the axis components scaled by sin.
        float cosa = (float)Math.cos(angle);
        float sina = (float)Math.sin(angle);
        float subcos = 1 - cosa;
        float xx = axis.values[0] * axis.values[0];
        float yy = axis.values[1] * axis.values[1];
        float zz = axis.values[2] * axis.values[2];
        float xySubCos = axis.values[0] * axis.values[1] * subcos;
        float yzSubCos = axis.values[1] * axis.values[2] * subcos;
        float zxSubCos = axis.values[0] * axis.values[2] * subcos;
        float xSin = axis.values[0] * sina;
        float ySin = axis.values[1] * sina;
        float zSin = axis.values[2] * sina;

        // The rotation terms are assigned column by column, as indices 0, 4, 8, then 1, 5, 9, and
        // so on. Example: angle PI/2 about axis (0, 0, 1) gives cos about 0 and sin about 1. That
        // makes index 0 about 0, index 4 = -1, index 1 = 1, index 5 about 0 and index 10 = 1, so
        // the x axis is carried onto y.
        this.elements[0] = xx * subcos + cosa;
        this.elements[4] = xySubCos - zSin;
        this.elements[8] = zxSubCos + ySin;
        // Translation indices 12 to 14 and indices 3, 7 and 11 are cleared, with index 15 set to
        // 1. The result is a rotation about the origin whatever the matrix held before.
        this.elements[12] = 0;

        this.elements[1] = xySubCos + zSin;
        this.elements[5] = yy * subcos + cosa;
        this.elements[9] = yzSubCos - xSin;
        this.elements[13] = 0;

        this.elements[2] = zxSubCos - ySin;
        this.elements[6] = yzSubCos + xSin;
        this.elements[10] = zz * subcos + cosa;
        this.elements[14] = 0;

        this.elements[3] = 0;
        this.elements[7] = 0;
        this.elements[11] = 0;
        this.elements[15] = 1;
    }

    /**
     * Post-multiplies this matrix by the supplied matrix.
     * 
     * @param other Should never be nil.
     */
    public final void multiply(Matrix4F other)
    {
        // Each result slot a*4+b is the dot product of this matrix's four values at a*4 to a*4+3
        // with other's values at b, b+4, b+8 and b+12. Example: c1 combines this[0..3] with
        // other[1], other[5], other[9] and other[13].
        float c0 = this.elements[0] * other.elements[0] + this.elements[1] * other.elements[4] +
                   this.elements[2] * other.elements[8] + this.elements[3] * other.elements[12];
        float c1 = this.elements[0] * other.elements[1] + this.elements[1] * other.elements[5] +
                   this.elements[2] * other.elements[9] + this.elements[3] * other.elements[13];
        float c2 = this.elements[0] * other.elements[2] + this.elements[1] * other.elements[6] +
                   this.elements[2] * other.elements[10] + this.elements[3] * other.elements[14];
        float c3 = this.elements[0] * other.elements[3] + this.elements[1] * other.elements[7] +
                   this.elements[2] * other.elements[11] + this.elements[3] * other.elements[15];

        float c4 = this.elements[4] * other.elements[0] + this.elements[5] * other.elements[4] +
                   this.elements[6] * other.elements[8] + this.elements[7] * other.elements[12];
        float c5 = this.elements[4] * other.elements[1] + this.elements[5] * other.elements[5] +
                   this.elements[6] * other.elements[9] + this.elements[7] * other.elements[13];
        float c6 = this.elements[4] * other.elements[2] + this.elements[5] * other.elements[6] +
                   this.elements[6] * other.elements[10] + this.elements[7] * other.elements[14];
        float c7 = this.elements[4] * other.elements[3] + this.elements[5] * other.elements[7] +
                   this.elements[6] * other.elements[11] + this.elements[7] * other.elements[15];

        float c8 = this.elements[8] * other.elements[0] + this.elements[9] * other.elements[4] +
                   this.elements[10] * other.elements[8] + this.elements[11] * other.elements[12];
        float c9 = this.elements[8] * other.elements[1] + this.elements[9] * other.elements[5] +
                   this.elements[10] * other.elements[9] + this.elements[11] * other.elements[13];
        float c10 = this.elements[8] * other.elements[2] + this.elements[9] * other.elements[6] +
                   this.elements[10] * other.elements[10] + this.elements[11] * other.elements[14];
        float c11 = this.elements[8] * other.elements[3] + this.elements[9] * other.elements[7] +
                   this.elements[10] * other.elements[11] + this.elements[11] * other.elements[15];

        float c12 = this.elements[12] * other.elements[0] + this.elements[13] * other.elements[4] +
                   this.elements[14] * other.elements[8] + this.elements[15] * other.elements[12];
        float c13 = this.elements[12] * other.elements[1] + this.elements[13] * other.elements[5] +
                   this.elements[14] * other.elements[9] + this.elements[15] * other.elements[13];
        float c14 = this.elements[12] * other.elements[2] + this.elements[13] * other.elements[6] +
                   this.elements[14] * other.elements[10] + this.elements[15] * other.elements[14];
        float c15 = this.elements[12] * other.elements[3] + this.elements[13] * other.elements[7] +
                   this.elements[14] * other.elements[11] + this.elements[15] * other.elements[15];

        // All sixteen products are held in locals before any write-back, because overwriting
        // this.elements early would feed changed values into later sums. It also makes
        // multiply(this) square the matrix correctly.
        this.elements[0] = c0;
        this.elements[1] = c1;
        this.elements[2] = c2;
        this.elements[3] = c3;
        this.elements[4] = c4;
        this.elements[5] = c5;
        this.elements[6] = c6;
        this.elements[7] = c7;
        this.elements[8] = c8;
        this.elements[9] = c9;
        this.elements[10] = c10;
        this.elements[11] = c11;
        this.elements[12] = c12;
        this.elements[13] = c13;
        this.elements[14] = c14;
        this.elements[15] = c15;
    }

    /**
     * Pre-multiplies this matrix by the supplied matrix.
     * 
     * @param other Should never be nil.
     */
    public final void premultiply(Matrix4F other)
    {
        // Same scheme as multiply with the roles swapped. Slot a*4+b is other's values a*4 to
        // a*4+3 dotted with this matrix's values at b, b+4, b+8 and b+12.
        float c0 = other.elements[0] * this.elements[0] + other.elements[1] * this.elements[4] +
                   other.elements[2] * this.elements[8] + other.elements[3] * this.elements[12];
        float c1 = other.elements[0] * this.elements[1] + other.elements[1] * this.elements[5] +
                   other.elements[2] * this.elements[9] + other.elements[3] * this.elements[13];
        float c2 = other.elements[0] * this.elements[2] + other.elements[1] * this.elements[6] +
                   other.elements[2] * this.elements[10] + other.elements[3] * this.elements[14];
        float c3 = other.elements[0] * this.elements[3] + other.elements[1] * this.elements[7] +
                   other.elements[2] * this.elements[11] + other.elements[3] * this.elements[15];

        float c4 = other.elements[4] * this.elements[0] + other.elements[5] * this.elements[4] +
                   other.elements[6] * this.elements[8] + other.elements[7] * this.elements[12];
        float c5 = other.elements[4] * this.elements[1] + other.elements[5] * this.elements[5] +
                   other.elements[6] * this.elements[9] + other.elements[7] * this.elements[13];
        float c6 = other.elements[4] * this.elements[2] + other.elements[5] * this.elements[6] +
                   other.elements[6] * this.elements[10] + other.elements[7] * this.elements[14];
        float c7 = other.elements[4] * this.elements[3] + other.elements[5] * this.elements[7] +
                   other.elements[6] * this.elements[11] + other.elements[7] * this.elements[15];

        float c8 = other.elements[8] * this.elements[0] + other.elements[9] * this.elements[4] +
                   other.elements[10] * this.elements[8] + other.elements[11] * this.elements[12];
        float c9 = other.elements[8] * this.elements[1] + other.elements[9] * this.elements[5] +
                   other.elements[10] * this.elements[9] + other.elements[11] * this.elements[13];
        float c10 = other.elements[8] * this.elements[2] + other.elements[9] * this.elements[6] +
                   other.elements[10] * this.elements[10] + other.elements[11] * this.elements[14];
        float c11 = other.elements[8] * this.elements[3] + other.elements[9] * this.elements[7] +
                   other.elements[10] * this.elements[11] + other.elements[11] * this.elements[15];

        float c12 = other.elements[12] * this.elements[0] + other.elements[13] * this.elements[4] +
                   other.elements[14] * this.elements[8] + other.elements[15] * this.elements[12];
        float c13 = other.elements[12] * this.elements[1] + other.elements[13] * this.elements[5] +
                   other.elements[14] * this.elements[9] + other.elements[15] * this.elements[13];
        float c14 = other.elements[12] * this.elements[2] + other.elements[13] * this.elements[6] +
                   other.elements[14] * this.elements[10] + other.elements[15] * this.elements[14];
        float c15 = other.elements[12] * this.elements[3] + other.elements[13] * this.elements[7] +
                   other.elements[14] * this.elements[11] + other.elements[15] * this.elements[15];

        // Writes are again deferred until every product is computed, so passing this matrix itself
        // is handled correctly.
        this.elements[0] = c0;
        this.elements[1] = c1;
        this.elements[2] = c2;
        this.elements[3] = c3;
        this.elements[4] = c4;
        this.elements[5] = c5;
        this.elements[6] = c6;
        this.elements[7] = c7;
        this.elements[8] = c8;
        this.elements[9] = c9;
        this.elements[10] = c10;
        this.elements[11] = c11;
        this.elements[12] = c12;
        this.elements[13] = c13;
        this.elements[14] = c14;
        this.elements[15] = c15;
    }

    /**
     * Sets this matrix to a reflection matrix across the plane with the
     * supplied normal that passes through the supplied point.
     * 
     * @param plaineNormal Must be a unit vector.
     * @param point A point on the plane.
     */
    public final void setReflection(Vector3F plaineNormal, Vector3F point)
    {
        // dot becomes twice the plane's distance term n·p, the factor used below for the offset.
        float dot = plaineNormal.dot(point);
        dot *= 2;

        // The 3x3 part is the identity minus twice the outer product of the normal with itself. It
        // is symmetric, so indices 1 and 4, 2 and 8, and 6 and 9 hold equal values.
        this.elements[0] = 1 - 2 * plaineNormal.values[0] * plaineNormal.values[0];
        this.elements[1] = -2 * plaineNormal.values[0] * plaineNormal.values[1];
        this.elements[2] = -2 * plaineNormal.values[0] * plaineNormal.values[2];
        this.elements[3] = 0;

        this.elements[4] = -2 * plaineNormal.values[0] * plaineNormal.values[1];
        this.elements[5] = 1 - 2 * plaineNormal.values[1] * plaineNormal.values[1];
        this.elements[6] = -2 * plaineNormal.values[1] * plaineNormal.values[2];
        this.elements[7] = 0;

        this.elements[8] = -2 * plaineNormal.values[0] * plaineNormal.values[2];
        this.elements[9] = -2 * plaineNormal.values[1] * plaineNormal.values[2];
        this.elements[10] = 1 - 2 * plaineNormal.values[2] * plaineNormal.values[2];
        this.elements[11] = 0;

        // The offset is the normal scaled by 2(n·p), which puts points on the plane back onto
        // themselves. Example: normal (0, 1, 0) and point (0, 3, 0) give dot = 6 and index 5 = -1,
        // so y maps to 6 - y and y = 3 stays fixed.
        this.elements[12] = plaineNormal.values[0] * dot;
        this.elements[13] = plaineNormal.values[1] * dot;
        this.elements[14] = plaineNormal.values[2] * dot;
        this.elements[15] = 1;
    }

    /**
     * Gets the Euler angle factorization in the default order
     * ({@link AxisOrder#DEFAULT}). Assumes this matrix to be an object
     * orientation matrix.
     * 
     * @param destination The appropriate angles are placed into this vector.
     * @see #getEulerAngles(Vector3F, AxisOrder)
     */
    public final void getEulerAngles(Vector3F destination)
    {
        // Passes AxisOrder.DEFAULT, which is YZX, so this is equal to calling the two-argument
        // form with YZX.
        getEulerAngles(destination, AxisOrder.DEFAULT);
    }
    
    /**
     * Gets the specified Euler angle factorization.
     * 
     * @param destination The appropriate angles are placed into this vector.
     * @param order The order to rotate the axes in.
     */
    public final void getEulerAngles(Vector3F destination, AxisOrder order)
    {
        // All three angles start at 0. In each degenerate branch below only two of them are
        // assigned, so the third stays 0 and the other free angle carries the combined rotation.
        double x = 0, y = 0, z = 0;
        
        // The switch covers all six AxisOrder constants. A null order throws NullPointerException
        // at the switch, before destination is written.
        switch (order)
        {
        case YZX:
            // The test compares exactly against 1.0f and -1.0f. A value that is slightly off takes
            // the general path, where cz is tiny and the divisions grow large but atan2 still
            // returns a finite angle.
            if (elements[1] != 1.0f && elements[1] != -1.0f)
            {
                // asin returns a value in [-PI/2, PI/2], so cz is not negative. Dividing both
                // atan2 arguments by it keeps their signs and leaves the angle unchanged. Example:
                // index 1 = 0.5 gives z = -PI/6, about -0.5236, and cz about 0.866.
                double cz = Math.cos(z = -Math.asin(elements[1]));

                // y comes from indices 2 and 0, and x from indices 9 and 5. Each atan2 result lies
                // in (-PI, PI].
                y = Math.atan2(elements[2] / cz, elements[0] / cz);
                x = Math.atan2(elements[9] / cz, elements[5] / cz);
            }
            else if (elements[1] == -1.0f)
            {
                // Here cos z is 0, so y and x cannot be separated. y is left 0 and x is read from
                // indices 6 and 10, with z set to the sign opposite to the index 1 value.
                x = -Math.atan2(elements[6], elements[10]);
                z = Math.PI / 2;
            }
            else
            {
                x = -Math.atan2(elements[6], elements[10]);
                z = -(Math.PI / 2);
            }
            break;
        case ZYX:
            // For ZYX the middle angle is y, taken directly from asin of index 2 without the
            // negation used in YZX. z and x then take negated atan2 results from the neighbouring
            // entries.
            if (elements[2] != 1.0f && elements[2] != -1.0f)
            {
                double cy = Math.cos(y = Math.asin(elements[2]));

                z = -Math.atan2(elements[1] / cy, elements[0] / cy);
                x = -Math.atan2(elements[6] / cy, elements[10] / cy);
            }
            else if (elements[2] == -1.0f)
            {
                // In the degenerate case z stays 0 and x is read from indices 9 and 5, with y
                // matching the sign of index 2.
                x = Math.atan2(elements[9], elements[5]);
                y = -(Math.PI / 2);
            }
            else
            {
                y = Math.PI / 2;
                x = Math.atan2(elements[9], elements[5]);
            }
            break;
        case XYZ:
            // For XYZ the middle angle is y = -asin of index 8. x comes from indices 9 and 10, and
            // z from indices 4 and 0.
            if (elements[8] != 1.0f && elements[8] != -1.0f)
            {
                double cy = Math.cos(y = -Math.asin(elements[8]));

                x = Math.atan2(elements[9] / cy, elements[10] / cy);
                z = Math.atan2(elements[4] / cy, elements[0] / cy);
            }
            else if (elements[8] == -1.0f)
            {
                // Because y is the negated asin, index 8 = -1 gives y = +PI/2. Indices 1 and 2
                // then feed x, and z stays 0.
                y = Math.PI / 2;
                x = Math.atan2(elements[1], elements[2]);
            }
            else
            {
                y = -(Math.PI / 2);
                // In the +1 case both atan2 arguments are negated, which moves x by PI compared
                // with the -1 branch formula.
                x = Math.atan2(-elements[1], -elements[2]);
            }
            break;
        case XZY:
            // For XZY the middle angle is z = asin of index 4. x and y take negated atan2 results
            // from indices 6 and 5, and 8 and 0.
            if (elements[4] != 1.0f && elements[4] != -1.0f)
            {
                double cz = Math.cos(z = Math.asin(elements[4]));

                x = -Math.atan2(elements[6] / cz, elements[5] / cz);
                y = -Math.atan2(elements[8] / cz, elements[0] / cz);
            }
            else if (elements[4] == -1.0f)
            {
                // y stays 0. x is read from indices 9 and 10 in both degenerate branches, and only
                // the sign of z differs.
                x = Math.atan2(elements[9], elements[10]);
                z = -(Math.PI / 2);
            }
            else
            {
                x = Math.atan2(elements[9], elements[10]);
                z = Math.PI / 2;
            }
            break;
        case YXZ:
            // For YXZ the middle angle is x = asin of index 9. y comes from indices 8 and 10, and
            // z from indices 1 and 5, both negated.
            if (elements[9] != 1.0f && elements[9] != -1.0f)
            {
                double cx = Math.cos(x = Math.asin(elements[9]));

                y = -Math.atan2(elements[8] / cx, elements[10] / cx);
                z = -Math.atan2(elements[1] / cx, elements[5] / cx);
            }
            else if (elements[9] == -1.0f)
            {
                // z stays 0 and y is read from indices 2 and 0, with x matching the sign of index
                // 9.
                y = Math.atan2(elements[2], elements[0]);
                x = -(Math.PI / 2);
            }
            else
            {
                x = Math.PI / 2;
                y = Math.atan2(elements[2], elements[0]);
            }
            break;
        case ZXY:
            // For ZXY the middle angle is x = -asin of index 6. z comes from indices 4 and 5, and
            // y from indices 2 and 10.
            if (elements[6] != 1.0f && elements[6] != -1.0f)
            {
                double cx = Math.cos(x = -Math.asin(elements[6]));

                z = Math.atan2(elements[4] / cx, elements[5] / cx);
                y = Math.atan2(elements[2] / cx, elements[10] / cx);
            }
            else if (elements[6] == -1.0f)
            {
                // z stays 0 and y is read from indices 8 and 0 negated. x takes the sign opposite
                // to index 6 because of the negated asin above.
                y = -Math.atan2(elements[8], elements[0]);
                x = Math.PI / 2;
            }
            else
            {
                x = -(Math.PI / 2);
                y = -Math.atan2(elements[8], elements[0]);
            }
            break;
        }

        // The angles are always stored as x, y, z in slots 0, 1 and 2, whatever the order. They
        // are radians narrowed from double to float.
        destination.values[0] = (float)x;
        destination.values[1] = (float)y;
        destination.values[2] = (float)z;
    }

    @Override
    public String toString()
    {
        // Each label is the index divided by 4 followed by the index modulo 4, so index 6 prints
        // as "12". Tabs separate the four values of a group and newlines separate the groups.
        return "00: " + elements[0] + '\t' + "01: " + elements[1] + '\t' + "02: " + elements[2] + '\t' +
                "03: " + elements[3] + '\n' + "10: " + elements[4] + '\t' + "11: " + elements[5] + '\t' +
                "12: " + elements[6] + '\t' + "13: " + elements[7] + '\n' + "20: " + elements[8] +
                '\t' + "21: " + elements[9] + '\t' + "22: " + elements[10] + '\t' + "23: " +
                elements[11] + '\n' + "30: " + elements[12] + '\t' + "31: " + elements[13] + '\t' +
                "32: " + elements[14] + '\t' + "33: " + elements[15];
    }

    /**
     * Makes a copy of the elements; the parent matrix is not copied.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // super.clone is never called, so CloneNotSupportedException is declared here but never
        // thrown. The copy shares no array with this matrix.
        return new Matrix4F(this);
    }
}
