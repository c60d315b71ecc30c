/*
 * Supplies a vertex count together with position and texture-coordinate arrays for a mesh.
 */
package com.linecorp.opengl.mesh;

import com.linecorp.opengl.util.FloatVertexArray;

public interface Mesh {

    public int getVertexCount();

    public FloatVertexArray getVertices();

    public FloatVertexArray getTexCoords();

}
