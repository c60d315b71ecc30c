// Stand-in for the chat effect (snow, sakura) renderer of the native library "opengljni" (not in
// this project): the calls that com.linecorp.opengl makes; it draws nothing.
package com.linecorp.opengl.jni;

import android.graphics.Bitmap;
import android.view.Surface;

import java.util.concurrent.atomic.AtomicLong;

public class ChatEffectJNI {
    private static final AtomicLong ids = new AtomicLong();

    public static long create(Surface surface, int rendererType) {
        return ids.incrementAndGet();
    }

    public static void render(long id) {
    }

    public static void resize(long id, int width, int height) {
    }

    public static void operation(long id, int op, Bitmap bitmap) {
    }

    public static void release(long id) {
    }
}
