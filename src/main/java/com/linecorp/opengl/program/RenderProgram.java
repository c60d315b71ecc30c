/*
 * Compiles a shader program from a ShaderInfo, caches its attribute and uniform locations, and
 * draws meshes with it as a triangle strip. The constructor fills each matrix uniform the program
 * has with identity and sets the sampler to unit 0, so a draw works before any setter runs;
 * setters then overwrite single uniforms. Every method issues GLES20 calls, so it must run on a
 * thread with the program's EGL context current. After release the program id is null and draw
 * does nothing.
 */
package com.linecorp.opengl.program;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.linecorp.opengl.VertexArray;
import com.linecorp.opengl.math.Matrix4F;
import com.linecorp.opengl.mesh.Mesh;
import com.linecorp.opengl.util.GLES2Utils;

public class RenderProgram {
    private Integer programId;
    private int texCoordLocation;
    private int verticesLocation;

    private int modelMatrixLocation;
    private int projectionMatrixLocation;
    private int texMatrixLocation;

    private int texSamplerLocation;
    private Matrix4F tempMatrix;

    public RenderProgram(ShaderInfo info) {
        programId = GLES2Utils.createProgram(info.vertexSource, info.fragmentSource);
        texCoordLocation = GLES20.glGetAttribLocation(programId, info.texCoordAttribute);
        verticesLocation = GLES20.glGetAttribLocation(programId, info.verticesAttribute);

        modelMatrixLocation = GLES20.glGetUniformLocation(programId, info.modelMatrixUniform);
        projectionMatrixLocation = GLES20.glGetUniformLocation(programId, info.projectionMatrixUniform);
        texMatrixLocation = GLES20.glGetUniformLocation(programId, info.texMatrixUniform);

        texSamplerLocation = GLES20.glGetUniformLocation(programId, info.texSamplerUniform);

        GLES2Utils.getGlError("create BasicRenderProgram");
        GLES20.glUseProgram(programId);

        // A location of -1 means the name is not an active variable in the compiled program, so
        // each upload is skipped for shaders that omit that uniform.
        if (modelMatrixLocation != -1) {
            GLES20.glUniformMatrix4fv(modelMatrixLocation, 1, false,
                    Matrix4F.IDENTITY.elements, 0);
        }

        if (projectionMatrixLocation != -1) {
            GLES20.glUniformMatrix4fv(projectionMatrixLocation, 1, false,
                    Matrix4F.IDENTITY.elements, 0);
        }

        if (texMatrixLocation != -1) {
            GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false,
                    Matrix4F.IDENTITY.elements, 0);
        }

        if (texSamplerLocation != -1) {
            // Points the sampler at texture unit 0, so the texture to draw must be bound on
            // GL_TEXTURE0.
            GLES20.glUniform1i(texSamplerLocation, 0);
        }

        GLES2Utils.checkGlError("init BasicRenderProgram");
    }

    public final void setModelMatrix(Matrix4F mat) {
        if (modelMatrixLocation == -1) {
            return;
        }

        // Uniform uploads apply to the program in use, so this program is selected first in case
        // another was made current since.
        GLES20.glUseProgram(programId);

        // A null matrix resets the uniform to identity instead of failing.
        if (mat == null) {
            mat = Matrix4F.IDENTITY;
        }
        GLES20.glUniformMatrix4fv(modelMatrixLocation, 1, false, mat.elements, 0);
    }

    public final void setTexMatrix(Matrix4F mat) {
        if (texMatrixLocation == -1) {
            return;
        }

        GLES20.glUseProgram(programId);

        if (mat == null) {
            mat = Matrix4F.IDENTITY;
        }
        GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false, mat.elements, 0);
    }

    public final void setPerspective(float fov, float aspect) {
        if (projectionMatrixLocation == -1) {
            return;
        }

        GLES20.glUseProgram(programId);

        // Matrix.perspectiveM takes the field of view in degrees. The near plane at 1 and the far
        // plane at 1E09 keep nearly any positive depth in range.
        float zFar = 1E09F;
        float zNear = 1f;

        Matrix4F t = getTempMatrix();
        Matrix.perspectiveM(t.elements, 0, fov, aspect, zNear, zFar);
        GLES20.glUniformMatrix4fv(projectionMatrixLocation, 1, false, t.elements, 0);
    }

    public final void setOrtho(float width, float height) {
        // Builds a box centred on the origin: width 800 and height 600 give left -400, right 400,
        // bottom -300 and top 300.
        float left = -width * 0.5f;
        float right = width * 0.5f;
        float bottom = -height * 0.5f;
        float top = height * 0.5f;

        float zNear = -1E09F;
        float zFar = 1E09F;

        if (projectionMatrixLocation != -1) {
            GLES20.glUseProgram(programId);

            Matrix4F t = getTempMatrix();
            Matrix.orthoM(t.elements, 0, left, right, bottom, top, zNear, zFar);
            GLES20.glUniformMatrix4fv(projectionMatrixLocation, 1, false, t.elements, 0);
        }
    }

    public final void draw(Mesh mesh) {
        drawArrays(mesh.getVertexCount(), mesh.getVertices(), mesh.getTexCoords());
    }

    private void drawArrays(int vCount, VertexArray vertices, VertexArray texCoords) {
        if (programId == null) {
            return; // already released
        }

        GLES20.glUseProgram(programId);

        // Set the vertex positions.
        GLES20.glVertexAttribPointer(verticesLocation, vertices.size, vertices.type, vertices.normalized,
                vertices.stride, vertices.data);

        GLES20.glEnableVertexAttribArray(verticesLocation);

        // Set the vertex texture coordinates.
        GLES20.glVertexAttribPointer(texCoordLocation, texCoords.size, texCoords.type, texCoords.normalized,
                texCoords.stride, texCoords.data);

        GLES20.glEnableVertexAttribArray(texCoordLocation);

        // Draw the triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0 /* offset */, vCount);
    }

    public final void release() {
        // Clearing the id makes a second release a no-op and makes drawArrays return early.
        if (programId != null) {
            GLES20.glDeleteProgram(programId);
            programId = null;
        }
    }

    /**
     * Lazily creates one scratch matrix that setPerspective and setOrtho reuse; its contents hold
     * only until the next such call.
     */
    private Matrix4F getTempMatrix() {
        if (tempMatrix == null) {
            tempMatrix = new Matrix4F();
        }
        return tempMatrix;
    }
}
