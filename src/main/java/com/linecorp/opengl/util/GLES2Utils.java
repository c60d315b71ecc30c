/*
 * Static helpers around OpenGL ES 2.0: compile and link shader programs, create and fill textures,
 * turn GL error flags into GLException, and cache the maximum texture size. Every call needs a
 * current GL context on the calling thread. Failures surface as GLException, and handles created
 * along the failing path are deleted before it is thrown.
 */
package com.linecorp.opengl.util;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLException;
import android.opengl.GLUtils;

import com.linecorp.opengl.jni.GLES2UtilsJNI;

public class GLES2Utils {

    private static int compileShader(final int shaderType, final String code) throws GLException {
        final int shader = GLES20.glCreateShader(shaderType);
        checkGlError("glCreateShader");

        GLES20.glShaderSource(shader, code);
        GLES20.glCompileShader(shader);

        final int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // On failure the shader is deleted before throwing so the handle does not leak; the
        // message carries the numeric shader type and the driver's info log.
        if (compiled[0] == 0) {
            String shaderInfoLog = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new GLException(compiled[0], "Could not compile gl shader. [compileStatus]: " + compiled[0] + " [shaderInfoLog]: " + shaderType + ": " + shaderInfoLog);
        }

        return shader;
    }

    public static int createProgram(final String vertexSource, final String fragmentSource) throws GLException {
        final int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        final int fragmentShader;
        try {
            fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        } catch (GLException e) {
            GLES20.glDeleteShader(vertexShader);
            throw e;
        }

        final int program = GLES20.glCreateProgram();
        try {
            // When glCreateProgram returns 0, linking is skipped and 0 is returned without an
            // exception.
            if (program != 0) {
                GLES20.glAttachShader(program, vertexShader);
                checkGlError("glAttachShader");
                GLES20.glAttachShader(program, fragmentShader);
                checkGlError("glAttachShader");
                GLES20.glLinkProgram(program);
                final int[] programLinkStatus = new int[1];
                GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, programLinkStatus, 0);
                if (programLinkStatus[0] != GLES20.GL_TRUE) {
                    String programInfoLog = GLES20.glGetProgramInfoLog(program);
                    GLES20.glDeleteProgram(program);
                    throw new GLException(programLinkStatus[0], "Could not link gl program. [linkStatus]: " + programLinkStatus[0] + " [programInfoLog]: " + programInfoLog);
                }
            }
        } finally {
            // Deleting the shaders on every path is allowed even after a successful link: GL only
            // flags an attached shader for deletion and frees it once it is detached from the
            // program.
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);
        }

        return program;
    }

    /**
     * The new texture is left bound to textureTarget as a side effect. It gets nearest filtering
     * and edge clamping, but no storage is allocated until data is loaded.
     */
    public static int createTexture(final int textureTarget) throws GLException {
        final int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        checkGlError("genTexture");
        GLES20.glBindTexture(textureTarget, texture[0]);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        return texture[0];
    }

    public static void loadTexture(int textureTarget, final int width, final int height, final Bitmap bitmap) throws GLException {
        // Internal format and pixel type are taken from the bitmap; the native call signals
        // failure with a negative result.
        int res = GLES2UtilsJNI.resizeAndLoadTextureWithoutMipmap(textureTarget, width, height, GLUtils.getInternalFormat(bitmap), GLUtils.getType(bitmap), bitmap);
        if (res < 0) {
            throw new GLException(res, "Could not loadTexture. Maybe invalid bitmap.");
        }
        checkGlError("loadTexture");
    }

    public static void checkGlError(String op) throws GLException {
        // glGetError returns one queued error flag per call, so only the first pending error is
        // reported.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new GLException(error, op + " glGetError: " + error);
        }
    }

    /**
     * Same check as checkGlError, but the error is returned instead of thrown, or null when there
     * is none.
     */
    public static GLException getGlError(String op) {
        try {
            checkGlError(op);
        } catch(GLException e) {
            return e;
        }
        return null;
    }

    /**
     * Read from the driver once and then reused; the first call needs a current context, and later
     * calls return the cached value even under another context.
     */
    private static Integer maxTextureSize = null;
    public static int getMaxTextureSize() {
        if (maxTextureSize != null) {
            return maxTextureSize;
        }

        int[] params = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, params, 0);
        maxTextureSize = params[0];
        return maxTextureSize;
    }
}
