/*
 * Creates, resizes and releases a texture with a SurfaceTexture bound to it, and turns that
 * SurfaceTexture's frame-available callbacks into render requests. setActive and setSize drive the
 * lifecycle, and sizes fall back to the renderer's surface size when unset. Each change is
 * reported through VirtualSurfaceManagerListener. A frame counter is raised by the callback and
 * drained by getTransformMatrix, which latches the frames and returns the texture transform
 * combined with a fixed flip or mirror matrix.
 */
package com.linecorp.opengl.filter;

import android.graphics.SurfaceTexture;

import com.linecorp.opengl.EGLRenderer;
import com.linecorp.opengl.Texture;
import com.linecorp.opengl.TextureFactory;
import com.linecorp.opengl.math.Matrix4F;

/**
 * Owns a texture and the SurfaceTexture bound to it, counts the frames posted to it
 * and reports its creation, resizing and release to a listener.
 */
public class VirtualSurfaceManager {
    static String OES_EXTENSION = "GL_OES_EGL_image_external";
    
    /**
     * Frames posted to the SurfaceTexture but not yet latched. It is raised in onFrameAvailable
     * and reset to zero by createTexture and getTransformMatrix.
     */
    private int pendingFrames;
    private boolean flipped = false;
    
    boolean active;
    /**
     * Requested size. Null means getWidth and getHeight use the renderer's surface width or height
     * instead.
     */
    Integer width;
    Integer height;
    
    public Texture texture;
    SurfaceTexture surfaceTexture;
    private Matrix4F transformMatrix = new Matrix4F();
    
    private static Matrix4F flipMatrix = new Matrix4F(
        -1f, -1f,
         1f,  1f,
         1f,  1f
    );
    
    private static Matrix4F mirrorMatrix = new Matrix4F(
        1f, -1f,
        1f,  0f,
        1f,  1f
    );
    
    final EGLRenderer renderer;
    private final VirtualSurfaceManagerListener listener;
    
    public VirtualSurfaceManager(EGLRenderer renderer, VirtualSurfaceManagerListener listener) {
        this.renderer = renderer;
        this.listener = listener;
    }
    
    /**
     * Turning on creates the texture at the effective size and does nothing if one already exists.
     * Turning off releases it and notifies the listener.
     */
    public final void setActive(boolean value) {
        this.active = value;
        
        if(value) {
            createTexture(getWidth(), getHeight());
        } else {
            release();
        }
    }
    
    /**
     * Passing null for a dimension reverts it to the renderer's surface size. The resize is
     * skipped while no texture exists or when the size is unchanged.
     */
    public final void setSize(Integer width, Integer height) {
        this.width = width;
        this.height = height;
        resizeTexture(getWidth(), getHeight());
    }
    
    public final boolean hasSurfaceTexture() {
        return surfaceTexture != null;
    }
    
    /**
     * Returns null when there is no SurfaceTexture or no new frame, so callers keep the previous
     * image. Otherwise updateTexImage is called once per pending frame, so three posted frames
     * give three calls. The SurfaceTexture's matrix is then read and premultiplied by flipMatrix
     * when flipped is set, or by mirrorMatrix otherwise.
     */
    public final Matrix4F getTransformMatrix() {
        if(this.surfaceTexture != null && this.pendingFrames > 0) {
            for(int i = 0; i < this.pendingFrames; i++) {
                this.surfaceTexture.updateTexImage();
            }
            
            this.surfaceTexture.getTransformMatrix(this.transformMatrix.elements);
            this.transformMatrix.premultiply(this.flipped ? flipMatrix : mirrorMatrix);
            this.pendingFrames = 0;
            return this.transformMatrix;
        }
        
        return null;
    }

    private void createTexture(int width, int height) {
        if(this.texture != null) {
            return;
        }
        
        // Clears the matrix and frame count left from any earlier texture before the new
        // SurfaceTexture starts posting frames.
        this.transformMatrix.setIdentity();
        this.pendingFrames = 0;
        
        this.texture = TextureFactory.createMutableTexture(
            width,
            height
        );
        
        this.surfaceTexture = new SurfaceTexture(this.texture.textureId);
        this.surfaceTexture.setOnFrameAvailableListener(
            new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                    // Each posted frame adds one to the counter and asks the renderer for a draw,
                    // where getTransformMatrix consumes the count.
                    Integer value = pendingFrames;
                    pendingFrames = value + 1;
                    renderer.requestRender();
                }
            }
        );
        
        this.listener.onSurfaceTextureCreated(this.texture, this.surfaceTexture);
    }
    
    /**
     * Reports onBeforeResize, resizes the existing texture in place, then reports
     * onSurfaceTextureResized with the same texture and SurfaceTexture objects.
     */
    final void resizeTexture(int width, int height) {
        if(this.texture == null) {
            return;
        }
        
        if(this.texture.width == width && this.texture.height == height) {
            return;
        }
        
        this.listener.onBeforeResize();
        
        TextureFactory.resizeTexture(
            this.texture,
            width,
            height
        );
        
        this.listener.onSurfaceTextureResized(this.texture, this.surfaceTexture);
    }
    
    final void release() {
        if(this.texture == null) {
            return;
        }
        
        // The listener is told first so it can still use the texture and SurfaceTexture before
        // they are deleted and released.
        this.listener.onSurfaceTextureReleased(this.texture, this.surfaceTexture);
        this.texture.delete();
        this.texture = null;
        
        this.surfaceTexture.release();
        this.surfaceTexture = null;
    }
    
    /**
     * Falls back to the renderer's current surface width when no width has been set; getHeight
     * does the same for height.
     */
    final int getWidth() {
        if(this.width == null) {
            return this.renderer.surfaceWidth;
        } else {
            return this.width;
        }
    }
    
    final int getHeight() {
        if(this.height == null) {
            return this.renderer.surfaceHeight;
        } else {
            return this.height;
        }
    }
    
    // Inner Classes ---------------------------------------------------
    
    public static interface VirtualSurfaceManagerListener {
        void onSurfaceTextureCreated(Texture texture, SurfaceTexture surfaceTexture);
        void onSurfaceTextureResized(Texture texture, SurfaceTexture surfaceTexture);
        void onSurfaceTextureReleased(Texture texture, SurfaceTexture surfaceTexture);
        void onBeforeResize();
    }
    
}
