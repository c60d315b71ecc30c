/*
 * updateMatrix rebuilds the matrix and returns it; getMatrix returns it as last built.
 */
package com.linecorp.opengl.transform;

import com.linecorp.opengl.math.Matrix4F;

/**
 * 2D transform
 */
public interface Transform {

    public Matrix4F updateMatrix();

    public Matrix4F getMatrix();
}
