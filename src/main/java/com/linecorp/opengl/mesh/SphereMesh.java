/*
 * Builds a sphere of radius 0.5 around the origin once, in the constructor, as 48 latitude rows of
 * alternating lower and upper vertices with matching texture coordinates. The getters then return
 * the same filled arrays, with both buffers rewound to position 0.
 */
package com.linecorp.opengl.mesh;

import com.linecorp.opengl.util.FloatVertexArray;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class SphereMesh implements Mesh {

    /**
     * 48 rows × (49 columns × 2 vertices + 2 joining copies) = 4800, exactly the number of
     * vertices the constructor writes.
     */
    public int vertexCount = 24 * 200;
    public FloatVertexArray vertices = new FloatVertexArray(vertexCount * 3, 3);
    private FloatVertexArray texCoords = new FloatVertexArray(vertexCount * 2, 2);

    public SphereMesh() {
        this(false);
    }

    /**
     * @param invertNormalsAndTextures
     *            Reverses the direction of the longitude sweep, which flips
     *            the vertex winding order.
     */
    public SphereMesh(boolean invertNormalsAndTextures) {
        // 49 columns with a step of 1/48 make longitude run from 0 to 2π inclusive, so the seam
        // column is written twice, with texture s of 1 and 0.
        final int l1 = 49;
        final int l2 = 48;
        final double step3 = 1. / (l1 - 1);
        final double step2 = 1. / l2;
        FloatBuffer v = (FloatBuffer) vertices.data;
        FloatBuffer tc = (FloatBuffer) texCoords.data;
        // Slots 0-5 hold the lower and upper positions, and slots 6-9 hold their texture
        // coordinates.
        float[] buf = new float[10];
        for (int u = 0; u < l2; u++) {
            // per-row latitude values
            double v1 = ((u + 0) * step2 - .5) * Math.PI;
            double v2 = ((u + 1) * step2 - .5) * Math.PI;
            double v1cos = Math.cos(v1);
            double v1sin = Math.sin(v1);
            double v2cos = Math.cos(v2);
            double v2sin = Math.sin(v2);
            for (int iv = 0; iv < l1; iv++) {
                // Inverting negates the sweep before the π/2 offset, so at iv = 12 the column sits
                // at -x normally and at +x when inverted.
                double u1 = 2 * Math.PI * iv * step3;
                if (invertNormalsAndTextures) {
                    u1 = -u1;
                }
                u1 += Math.PI / 2;
                double u1cos = Math.cos(u1);
                double u1sin = Math.sin(u1);
                // return texture u coordinate from 0->1
                double fraction2 = iv * step3;

                // Example: u = 0, iv = 0 gives a lower vertex of about (0, -0.5, 0), the south
                // pole.
                buf[0] = (float) (.5f * v1cos * u1cos);
                buf[1] = (float) (.5f * v1sin);
                buf[2] = (float) (.5f * v1cos * u1sin);
                buf[3] = (float) (.5f * v2cos * u1cos);
                buf[4] = (float) (.5f * v2sin);
                buf[5] = (float) (.5f * v2cos * u1sin);
                // s falls from 1 to 0 across the columns, and t falls from 1 at the south pole to
                // 0 at the north pole.
                buf[6] = (float) (1. - fraction2);
                buf[7] = (float) (1. - u * step2);
                buf[8] = (float) (1. - fraction2);
                buf[9] = (float) (1. - (u + 1) * step2);
                v.put(buf, 0, 3 + 3);
                tc.put(buf, 3 + 3, 2 + 2);
            }
            // repeat the row's last vertex twice to join the strips
            {
                // Two copies of the row's last upper vertex give zero-area triangles if the rows
                // are drawn as one continuous strip.
                v.put(buf, 3, 3);
                v.put(buf, 3, 3);

                tc.put(buf, 8, 2);
                tc.put(buf, 8, 2);
            }
        }

        ((Buffer) v).position(0);
        ((Buffer) tc).position(0);
    }

    @Override
    public final int getVertexCount() {
        return vertexCount;
    }

    @Override
    public final FloatVertexArray getVertices() {
        return vertices;
    }

    @Override
    public final FloatVertexArray getTexCoords() {
        return texCoords;
    }

}
