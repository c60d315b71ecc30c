/*
 * Holds the shader sources and the variable names RenderProgram looks up after compiling them.
 */
package com.linecorp.opengl.program;

public class ShaderInfo {
    String vertexSource;
    String fragmentSource;

    String texCoordAttribute;
    String verticesAttribute;

    String modelMatrixUniform;
    String projectionMatrixUniform;
    String texMatrixUniform;

    String texSamplerUniform;
}
