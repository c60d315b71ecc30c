/*
 * Supplies the GLSL source and variable names for a textured-quad program. The vertex shader
 * multiplies each position by the model matrix and then the projection matrix, and maps texture
 * coordinates through a texture matrix. The fragment shader samples one texture. RenderProgram
 * reads these fields to compile the program and look up its locations.
 */
package com.linecorp.opengl.program;

public class BasicShaderInfo extends ShaderInfo {
    private boolean useExternalTexture;

    public BasicShaderInfo(boolean useExternalTexture) {
        this.useExternalTexture = useExternalTexture;

        vertexSource =
            "attribute vec4 a_vertices;\n" +
            "attribute vec4 a_texcoord;\n" +
            "uniform mat4 u_modelMatrix;\n" +
            "uniform mat4 u_projectionMatrix;\n" +
            "uniform mat4 u_texMatrix;\n" +
            "varying vec2 v_texcoord;\n" +
            "void main() {\n" +
            "  vec4 temp_v = u_modelMatrix * a_vertices;\n" +
            "  gl_Position = u_projectionMatrix * temp_v;\n" +
            "  v_texcoord = (u_texMatrix * a_texcoord).xy;\n" +
            "}\n";
        // An external texture needs the OES extension and a samplerExternalOES, while a plain 2D
        // texture uses sampler2D. Both variants name the sampler tex_sampler, so the single
        // sampler lookup below works for either.
        fragmentSource = useExternalTexture ?
                "#extension GL_OES_EGL_image_external : require\n" +
                        "precision mediump float;\n" +
                        "uniform samplerExternalOES tex_sampler;\n" +
                        "varying vec2 v_texcoord;\n" +
                        "void main() {\n" +
                        "  gl_FragColor = texture2D(tex_sampler, v_texcoord);\n" +
                        "}\n"
                :
                "precision mediump float;\n" +
                        "uniform sampler2D tex_sampler;\n" +
                        "varying vec2 v_texcoord;\n" +
                        "void main() {\n" +
                        "  gl_FragColor = texture2D(tex_sampler, v_texcoord);\n" +
                        "}\n";

        verticesAttribute = "a_vertices";
        texCoordAttribute = "a_texcoord";

        modelMatrixUniform = "u_modelMatrix";
        projectionMatrixUniform = "u_projectionMatrix";
        texMatrixUniform = "u_texMatrix";

        texSamplerUniform = "tex_sampler";
    }
}
