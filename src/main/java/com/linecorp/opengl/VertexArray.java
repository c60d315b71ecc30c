/*
 * Plain holder for one vertex attribute: size, type, normalized flag, stride, data.
 */
package com.linecorp.opengl;

import java.nio.Buffer;

public class VertexArray {

    public int size;

    public int type;

    public boolean normalized;

    public int stride;

    public Buffer data;
}
