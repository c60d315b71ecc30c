/*
 * Renders an input texture onto the inside of a sphere so it can be viewed as a 360-degree image.
 * The view direction comes from drags, flings, rotation setters and animations, and the zoom from
 * a field of view. Most input methods store pending values under the object's lock and request a
 * render. onDrawWithMatrix then applies them in order: timed rotation, fling or pending drag, yaw
 * and pitch plus base offsets, field of view, and the rotation manager's matrix, before drawing
 * the sphere. Animators post start and end events to an AnimationListener, and another frame is
 * requested while any of them reports an update.
 */
package com.linecorp.opengl.filter.vr;

import android.opengl.GLES20;
import android.view.animation.Interpolator;

import com.linecorp.opengl.FrameBuffer;
import com.linecorp.opengl.Texture;
import com.linecorp.opengl.filter.MediaFilter;
import com.linecorp.opengl.filter.vr.rotation.AnglesRotationManager;
import com.linecorp.opengl.filter.vr.rotation.MatrixRotationManager;
import com.linecorp.opengl.filter.vr.rotation.QuaternionRotationManager;
import com.linecorp.opengl.filter.vr.rotation.RotationManager;
import com.linecorp.opengl.filter.vr.sensor.RotationMethod;
import com.linecorp.opengl.math.Matrix4F;
import com.linecorp.opengl.math.Quaternion;
import com.linecorp.opengl.math.Vector3F;
import com.linecorp.opengl.mesh.SphereMesh;
import com.linecorp.opengl.program.BasicShaderInfo;
import com.linecorp.opengl.program.RenderProgram;
import com.linecorp.opengl.util.SyncValueAnimator;

public class Vr360BaseMediaFilter extends MediaFilter {
    
    private Texture texture;
    private RenderProgram program;
    
    /**
     * Input buffer size in pixels, used for the aspect ratio and to turn drag distances into
     * angles.
     */
    private float frameWidth;
    private float frameHeight;
    /**
     * Set to twice the larger buffer dimension, for example 3840 for a 1920 by 1080 buffer, and
     * passed to the rotation manager as its scale.
     */
    private float sphereRadius = 1.0f;
    
    // rotation
    private float yaw = 0f;
    /**
     * Rotation accumulated from drags, flings and animations. The rotation manager receives these
     * plus baseYaw and basePitch. After a frame without a timed rotation, they are read back from
     * the manager minus the base offsets.
     */
    private float pitch = 0f;
    private float baseYaw = 0f;
    private float basePitch = 0f;
    private RotationAnimator rotationAnimator = new RotationAnimator();
    private FlingAnimator flingAnimator = new FlingAnimator();
    
    /**
     * Drag angles in radians collected between frames. They are folded into yaw and pitch at the
     * next draw when no fling is running, and flingRotation discards them.
     */
    private float pendingDx = 0f;
    private float pendingDy = 0f;
    
    // rotation event
    private AnimationListener listener;
    private RotationAnimationStartEventRunnable rotationStartRunnable;
    private RotationAnimationEndEventRunnable rotationEndRunnable;
    
    // fov
    public float fov = 90f; // default perspective FOV. Can be adjusted by pinch zoom.
    /**
     * Set by setFov so the next draw re-applies the perspective even without an animation.
     */
    private boolean fovChanged;
    private FovAnimator fovAnimator = new FovAnimator();
    
    // fov event
    private FovAnimationStartEventRunnable fovStartRunnable;
    private FovAnimationEndEventRunnable fovEndRunnable;
    
    private Vector3F rotationVector = new Vector3F();
    /**
     * Field of view actually used for the projection. It follows fov or the fov animation, and it
     * is capped at 103 degrees during drawing.
     */
    private float currentFov = fov; // adjusted fov
    
    private SphereMesh sphere = new SphereMesh(true);
    
    // rotation method
    private RotationMethod rotationMethod;
    public RotationManager rotationManager;

    // Constructor -----------------------------------------------------

    public Vr360BaseMediaFilter(RotationMethod rotationMethod) {
        // Picks the rotation manager by method: QUATERNION and MATRIX get their own managers, and
        // any other value gets the angles-based one. Each case returns early, skipping the render
        // request, when the current manager already has the wanted type.
        if(this.rotationMethod != rotationMethod) {
            
            this.rotationMethod = rotationMethod;
            
            switch(this.rotationMethod) {
                case QUATERNION: {
                    if(this.rotationManager instanceof QuaternionRotationManager == false) {
                        this.rotationManager = new QuaternionRotationManager();
                    } else {
                        return;
                    }
                    
                    break;
                }
                
                case MATRIX: {
                    if(this.rotationManager instanceof MatrixRotationManager == false) {
                        this.rotationManager = new MatrixRotationManager();
                    } else {
                        return;
                    }
                    
                    break;
                }
                
                default: {
                    if(this.rotationManager instanceof AnglesRotationManager == false) {
                        this.rotationManager = new AnglesRotationManager();
                    } else {
                        return;
                    }
                    
                    break;
                }
            }
            
            this.requestRender();
        }
    }
    
    /**
     * Builds a new shader program for either an external OES texture or a regular one. It then
     * sets the projection and sphere scale from the buffer size, using width over height as the
     * aspect ratio, for example 1920/1080, about 1.78.
     */
    @Override
    public void onSetInputBuffer(FrameBuffer buffer, boolean oesTexture) {
        this.frameWidth = buffer.getWidth();
        this.frameHeight = buffer.getHeight();
        
        BasicShaderInfo shaderInfo = new BasicShaderInfo(oesTexture);
        this.program = new RenderProgram(shaderInfo);
        this.program.setPerspective(currentFov, frameWidth / frameHeight);
        this.sphereRadius = 2.0f * Math.max(this.frameWidth, this.frameHeight);
        
        this.rotationManager.setScale(this.sphereRadius);
    }
    
    @Override
    public final void onSetInputTexture(Texture texture) {
        this.texture = texture;
    }
    
    @Override
    public final void onRemoveTexture() {
        this.texture = null;
    }
    
    /**
     * Unlike onSetInputBuffer, this keeps the existing program and only recomputes the size,
     * sphere scale and projection.
     */
    @Override
    public final void onResizeBuffer(FrameBuffer buffer) {
        this.frameWidth = buffer.getWidth();
        this.frameHeight = buffer.getHeight();
        this.sphereRadius = 2.0f * Math.max(this.frameWidth, this.frameHeight);
        this.rotationManager.setScale(this.sphereRadius);
        this.program.setPerspective(this.currentFov, frameWidth / frameHeight);
    }
    
    @Override
    public final void onDrawWithMatrix(FrameBuffer buffer, Matrix4F matrix) {
        // Becomes true when any animator reports progress, which requests another frame at the end
        // so the animation keeps running.
        boolean update = false;
        // With no input texture, the buffer is only cleared to transparent black.
        if(this.texture == null) {
            buffer.bind();
            GLES20.glClearColor(0f, 0f, 0f, 0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            return;
        }
        
        buffer.bind();
        
        this.program.setTexMatrix(matrix);
        
        // rotation dispatch
        synchronized(this) {
            if(this.rotationAnimator.running) {
                update |= this.rotationAnimator.update();
            }
        }
        synchronized(this) {
            if(this.flingAnimator.running) {
                update |= this.flingAnimator.update();
            } else {
                // Pending drag angles are applied only while no fling is running. rotateByDrag
                // stops the fling, so a new drag is picked up on the next draw.
                this.yaw += this.pendingDx;
                this.pitch += this.pendingDy;
                this.pendingDx = this.pendingDy = 0f;
            }
        }
        
        synchronized(this) {
            // The manager receives the user rotation plus the base offsets before the zoom and
            // matrix update.
            this.rotationManager.setYawPitch(this.yaw + this.baseYaw, this.pitch + this.basePitch);
            
            // pinch zoom dispatch
            if(this.fovChanged || this.fovAnimator.running) {
                this.fovChanged = false;
                // currentFov is first reset to the target, and the fov animator, if running, then
                // overwrites it with the interpolated value.
                this.currentFov = this.fov;
                update |= this.fovAnimator.update();
                
                // fov is capped at 103 degrees; beyond that the camera is moved back instead
                float zOffset = 0f;
                if(this.currentFov > 103f) {
                    // Above 103 degrees the camera moves back instead of widening further.
                    // 0.8737864 equals 90/103, so the offset is zero at exactly 103 and grows with
                    // the request. For 120 degrees and a radius of 3840, (0.8737864 - 0.75) times
                    // -5760 gives about -713.
                    zOffset = (0.8737864f - 90f / this.currentFov) * (-sphereRadius * 1.5f);
                    this.currentFov = 103f;
                }
                this.program.setPerspective(this.currentFov, frameWidth / frameHeight);
                this.rotationManager.resetTranslation(zOffset);
            }

            this.rotationManager.updateMatrix();
        }
        
        synchronized(this) {
            // When no timed rotation is running, yaw and pitch are re-read from the manager so the
            // stored values match what it actually applied.
            if(!this.rotationAnimator.running) {
                this.yaw = this.rotationManager.getYaw() - this.baseYaw;
                this.pitch = this.rotationManager.getPitch() - this.basePitch;
            }
        }
        
        this.texture.bind();
        
        // Counter-clockwise triangles are front-facing and back faces are skipped, so only one
        // side of the sphere's triangles is drawn.
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glFrontFace(GLES20.GL_CCW);
        GLES20.glCullFace(GLES20.GL_BACK);
        
        
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        
        synchronized(this) {
            // Read under the lock, like every other manager access here, because the setRotation
            // methods change it while holding the same lock.
            this.program.setModelMatrix(this.rotationManager.getMatrix());
        }
        this.program.draw(this.sphere);
        
        if(update) {
            this.requestRender();
        }
    }
    
    @Override
    public void onDeactivate() {
        // After this, drawing needs onSetInputBuffer again to build a new program.
        this.program.release();
        this.program = null;
    }
    
    // public interface ---------------------------

    public final void setAnimationListener(AnimationListener listener) {
        // The event runnables are created once, and the animators post them only while a listener
        // is set.
        this.listener = listener;
        
        if(this.rotationStartRunnable == null) {
            this.rotationStartRunnable = new RotationAnimationStartEventRunnable();
        }
        if(this.rotationEndRunnable == null) {
            this.rotationEndRunnable = new RotationAnimationEndEventRunnable();
        }
        if(this.fovStartRunnable == null) {
            this.fovStartRunnable = new FovAnimationStartEventRunnable();
        }
        if(this.fovEndRunnable == null) {
            this.fovEndRunnable = new FovAnimationEndEventRunnable();
        }
    }

    /**
     * Jumps straight to the new field of view, which the next draw applies because fovChanged is
     * set.
     */
    public final void setFov(float fov) {
        this.fov = fov;
        this.fovChanged = true;
        this.requestRender();
    }
    
    /**
     * Records the change from the current target, so going from 90 to 60 gives a fovDelta of -30.
     * It then stores the new target, letting FovAnimator move currentFov from the old value to the
     * new one.
     */
    public final synchronized void animateFov(float fov, long duration, Interpolator interpolator) {
        this.fovAnimator.setDuration(duration);
        this.fovAnimator.interpolator = interpolator;
        this.fovAnimator.fovDelta = fov - this.fov;
        this.fovAnimator.start();
        
        this.fov = fov;
        this.requestRender();
    }

    /**
     * Turns pixel distances into radians using the degrees per pixel of the current view. At fov
     * 90 and a width of 1080, a 12 px horizontal drag adds 1 degree, about 0.0175 rad. Horizontal
     * movement goes into pendingDy and vertical movement into pendingDx, and any running fling is
     * stopped.
     */
    public final void rotateByDrag(float dx, float dy) {
        synchronized(this) {
            // Skipped when the radius is not positive, as with a zero-sized buffer, which would
            // also make the scaling divide by zero.
            if(this.sphereRadius <= 0f) {
                return;
            }
            
            this.pendingDy += Math.toRadians(this.currentFov / this.frameWidth * dx);
            this.pendingDx += Math.toRadians(this.currentFov / this.frameHeight * dy);
            this.flingAnimator.running = false;
            this.flingAnimator.started = false;
            this.requestRender();
        }
    }
    
    /**
     * Velocities in pixels per second become radians per second, then are multiplied by the
     * duration in seconds to give the whole fling angle. Their signs are flipped relative to
     * rotateByDrag because the velocity is the newer position minus the older one, while scroll
     * distances are the older minus the newer. Example: dx 1333, fov 90, width 1080 and 700 ms
     * give about 1.94 rad/s and a velocityY of about -1.36.
     */
    public final synchronized void flingRotation(float dx, float dy, long duration,
            Interpolator interpolator) {
        if(this.sphereRadius <= 0f) {
            return;
        }
        
        float yVelocity = (float)Math.toRadians(this.currentFov / this.frameWidth * dx);
        float xVelocity = (float)-Math.toRadians(this.currentFov / this.frameHeight * dy);
        
        this.flingAnimator.setDuration(duration);
        this.flingAnimator.interpolator = interpolator;
        this.flingAnimator.velocityX = xVelocity * duration / 1000f;
        this.flingAnimator.velocityY = -yVelocity * duration / 1000f;
        this.flingAnimator.start();
        
        // Pending drag angles are dropped so they are not added on top of the fling.
        this.pendingDx = this.pendingDy = 0f;
        
        this.requestRender();
    }
    
    /**
     * Each rotation setter hands the value to the manager under the lock and requests a frame.
     */
    public final synchronized void setRotationVector(Vector3F vector) {
        this.rotationManager.setRotation((Object) vector);
        this.requestRender();
    }
    
    public final synchronized void setRotationMatrix(Matrix4F matrix) {
        this.rotationManager.setRotation(matrix);
        this.requestRender();
    }
    
    public final synchronized void setRotationQuaternion(Quaternion quaternion) {
        this.rotationManager.setRotation(quaternion);
        this.requestRender();
    }

    /**
     * Returns the fixed reference field of view of 90 degrees that the pinch handler uses to
     * compute zoom ratios.
     */
    public static float getRenderer() {
        return 90;
    }
    
    // inner classes --------------------
    
    public interface AnimationListener {
        void onRotationStart();
        void onRotationEnd();
        void onFovStart();
        void onFovEnd();
    }
    
    /** for on-rotation-event dispatcher */
    class RotationAnimationStartEventRunnable implements Runnable {
        @Override
        public void run() {
            if(listener != null) listener.onRotationStart();
        }
    }
    
    /** for on-rotation-event dispatcher */
    class RotationAnimationEndEventRunnable implements Runnable {
        @Override
        public void run() {
            if(listener != null) listener.onRotationEnd();
        }
    }
    
    /**
     * Posts start and end events through the renderer's event handler, and moves yaw and pitch by
     * the same progress-sliced scheme as FlingAnimator.
     */
    class RotationAnimator extends SyncValueAnimator {
        float velocityX;
        float velocityY;
        
        @Override
        public final void onStart() {
            if(listener != null) {
                renderer.getEventHandler().post(rotationStartRunnable);
            }
        }
        
        @Override
        public final void applyValue(float v1, float v0) {
            yaw += velocityX * (v1 - v0);
            pitch += velocityY * (v1 - v0);
        }
        
        @Override
        public final void onFinish() {
            if(listener != null) {
                renderer.getEventHandler().post(rotationEndRunnable);
            }
        }
    }
    
    /** for on-fov-event dispatcher */
    class FovAnimationStartEventRunnable implements Runnable {
        @Override
        public void run() {
            if(listener != null) listener.onFovStart();
        }
    }
    
    /** for on-fov-event dispatcher */
    class FovAnimationEndEventRunnable implements Runnable {
        @Override
        public void run() {
            if(listener != null) listener.onFovEnd();
        }
    }
    
    /**
     * Interpolates currentFov from fov - fovDelta at progress 0 to fov at progress 1. With fov 60
     * and fovDelta -30, progress 0.5 gives 75.
     */
    class FovAnimator extends SyncValueAnimator {
        float fovDelta = 0f;
        
        @Override
        public final void onStart() {
            if(listener != null) {
                renderer.getEventHandler().post(fovStartRunnable);
            }
        }
        
        @Override
        public final void applyValue(float v1, float v0) {
            currentFov = fov - (fovDelta * (1f - v1));
        }
        
        @Override
        public final void onFinish() {
            if(listener != null) {
                renderer.getEventHandler().post(fovEndRunnable);
            }
        }
    }
    
    /**
     * Unlike the other two animators, this one posts no listener events.
     */
    class FlingAnimator extends SyncValueAnimator {
        float velocityX;
        float velocityY;
        
        @Override
        public final void onStart() {
        }
        
        @Override
        public final void applyValue(float v1, float v0) {
            // Each step adds the velocity scaled by the progress since the previous step, so over
            // a full 0 to 1 run the total equals the stored angle.
            yaw += velocityX * (v1 - v0);
            pitch += velocityY * (v1 - v0);
        }
        
        @Override
        public final void onFinish() {
        }
    }
    
}
