package com.linecorp.opengl.math;

/**
 * The rotation order around the 3 axes.
 */
public enum AxisOrder
{
    /**
     * Matrix4F.getEulerAngles handles each of these six orders.
     */
    XYZ, XZY, YXZ, YZX, ZXY, ZYX;

    /**
     * The default rotation order.
     */
    public static final AxisOrder DEFAULT = YZX;
}
