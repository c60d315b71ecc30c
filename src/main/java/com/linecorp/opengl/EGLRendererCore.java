/*
 * Holds the native renderer handle and forwards render, makeCurrent and release to the JNI layer.
 * initialize loads the library and creates the instance only while no handle exists. active marks
 * a created context, and finalize frees any instance still held.
 */
package com.linecorp.opengl;

import com.linecorp.opengl.jni.EGLRendererJNI;

public class EGLRendererCore {
    public int glVersion = 2;
    public int glEsVersionBit = 4;
    public Long handle;
    public boolean needsSetup;
    public boolean active;

    public EGLRendererCore() {
        this((byte) 0);
    }

    public EGLRendererCore(byte ignored) {
    }

    public final void render() {
        EGLRendererJNI.render(handle);
    }

    public final void makeCurrent() {
        EGLRendererJNI.makeCurrent(handle);
    }

    public final void release() {
        EGLRendererJNI.release(handle);
        active = false;
    }
    
    @Override
    protected void finalize() throws Throwable {
        if (handle != null) {
            EGLRendererJNI.releaseInstance(handle);
        }

        super.finalize();
    }

    public final void initialize() throws Throwable {
        if (handle == null) {
            EGLRendererJNI.loadLibrary();
            handle = EGLRendererJNI.newInstance();
        }
    }
}
