/*
 * Wraps a native effect handle obtained from ChatEffectJNI. An id of 0 means not initialized or
 * already released. Every method except init does nothing while id is 0, so calls made before a
 * successful init or after release are ignored.
 */
package com.linecorp.opengl.jni;

import android.graphics.Bitmap;
import android.view.Surface;

import java.security.InvalidParameterException;

public class SnowSakuraRenderer {
    public static final int RENDERER_SNOW = 1;
    public static final int RENDERER_SAKURA = 2;

    public static final int OP_TEXTURE_1 = 0;
    public static final int OP_TEXTURE_2 = 1;
    public static final int OP_TEXTURE_3 = 2;

    /**
     * 0 is the sentinel for no native instance.
     */
    private long id = 0;
	
    // Initialize
    public void init(Surface surface, int rendererType) throws Exception {
        // A null surface is rejected before any native call is made.
        if (surface == null) {
            throw new InvalidParameterException("Surface is null.");
        }

        // Any Throwable from native creation, including link errors, is wrapped into a checked
        // Exception, so callers handle one type.
        try {
            id = ChatEffectJNI.create(surface, rendererType);
        } catch (Throwable t) {
            throw new Exception("NOpenGL could not be initialized.", t);
        }

        // A zero handle from create means native setup failed.
        if (id == 0) {
            throw new Exception("NOpenGL could not be initialized.");
        }
    }
	
    // Render snow and sakura canvas
    public void render() {
        if (id == 0) return;
        ChatEffectJNI.render(id);
    }

    // Resize canvas
    public void resize(int width, int height) {
        if (id == 0) return;
        ChatEffectJNI.resize(id, width, height);
    }

    // Change texture
    public void setTexture(int op, Bitmap bitmap) {
        if (id == 0) return;
        ChatEffectJNI.operation(id, op, bitmap);	
    }

    // Release renderer objects from memory
    public void release() {
        if (id == 0) return;
        ChatEffectJNI.release(id);
        // Cleared so that a second release, and any later render, resize or setTexture, skips the
        // native call with the freed handle.
        id = 0;
    }
}
