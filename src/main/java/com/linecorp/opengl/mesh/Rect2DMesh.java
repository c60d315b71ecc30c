package com.linecorp.opengl.mesh;

import com.linecorp.opengl.util.FloatVertexArray;

/**
 * A rectangle filling the viewport, as a triangle strip; with flipY the texture is read upside
 * down (for frame buffers, whose rows run bottom-up).
 */
public class Rect2DMesh implements Mesh {
    private final FloatVertexArray vertices = new FloatVertexArray(new float[] {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f});
    private final FloatVertexArray texCoords;

    public Rect2DMesh() {
        this(false);
    }

    public Rect2DMesh(boolean flipY) {
        texCoords = new FloatVertexArray(flipY
                ? new float[] {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f}
                : new float[] {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f});
    }

    @Override
    public int getVertexCount() {
        return 4;
    }

    @Override
    public FloatVertexArray getVertices() {
        return vertices;
    }

    @Override
    public FloatVertexArray getTexCoords() {
        return texCoords;
    }
}
