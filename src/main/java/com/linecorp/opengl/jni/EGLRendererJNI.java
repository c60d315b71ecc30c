/*
 * Static bindings to the "opengljni" native library. loadLibrary must run before any native
 * method, or those calls fail with UnsatisfiedLinkError. newInstance returns a handle that every
 * other method takes, and releaseInstance frees it. All methods except render and
 * renderWithPresentationTime lock on the class, so they run one at a time. The two render methods
 * do not wait for that lock.
 */
package com.linecorp.opengl.jni;

import android.view.Surface;

public class EGLRendererJNI {
    /**
     * System.loadLibrary throws UnsatisfiedLinkError when the library cannot be found. The broad
     * throws clause passes that error to the caller.
     */
    public static synchronized void loadLibrary() throws Throwable {
        System.loadLibrary("opengljni");
    }
	
    public static native synchronized long newInstance();
    public static native synchronized void releaseInstance(long instance);

    // create EGLContext for PBuffer
	public native static synchronized boolean createWithPixelBuffer(long instance, int width, int height, int redBits, int depthBits, boolean premultipliedAlpha, long shareContextInstance);

    // create EGLContext for Window Surface
	public native static synchronized boolean createWithWindow(long instance, Surface surface, int width, int height, boolean useAlpha, long shareContextInstance);

    // check if opengl es extension available
	public native static synchronized boolean checkExtension(long instance, String extensionName);

    public native static synchronized void release(long instance);

    public native static synchronized int getWidth(long instance);
	public native static synchronized int getHeight(long instance);
	public native static synchronized void resize(long instance, int width, int height);
	
	/**
	 * Binds the instance's context to the calling thread. The render calls depend on this binding.
	 */
	public native static synchronized boolean makeCurrent(long instance);
	public native static void render(long instance);
	public native static void renderWithPresentationTime(long instance, long nanoSeconds);
}
