/*
 * Wraps float vertex data in a direct, native-byte-order float buffer and fills in the attribute
 * description inherited from VertexArray: components per vertex, GL_FLOAT type, byte stride and no
 * normalization.
 */
package com.linecorp.opengl.util;

import android.opengl.GLES20;

import com.linecorp.opengl.VertexArray;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class FloatVertexArray extends VertexArray {

    public FloatVertexArray(float[] data) {
        // The array constructor always uses two components per vertex; after copying, the position
        // is rewound and the limit set to the array length so a reader starts at the first float.
        this(data.length, 2);
        FloatBuffer buffer = (FloatBuffer)this.data;
        buffer.position(0);
        buffer.put(data);
        buffer.position(0);
        buffer.limit(data.length);
    }

    public FloatVertexArray(int length, int size) {
        // Four bytes per float; both the allocation and the stride depend on this.
        data = ByteBuffer.allocateDirect(length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        this.size = size;
        type = GLES20.GL_FLOAT;
        stride = this.size * 4;
        normalized = false;
    }

}
