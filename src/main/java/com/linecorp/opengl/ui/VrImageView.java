/*
 * Hosts a Vr360MediaFilter drawn by an ImageMediaFilterRenderer onto a SurfaceView or a
 * TextureView, chosen by the useSurfaceView attribute (TextureView by default). Most public
 * setters delegate to the filter, and the constructors create it via initialize so it exists
 * before they run. Touches pass through one internal listener, which forwards them to any user
 * listener and then, when enabled, to the filter's touch listener. Renderer lifecycle callbacks
 * set the initialized flag under the view's lock and start or stop a polling loop that tracks
 * rotation and field of view.
 */
package com.linecorp.opengl.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import com.linecorp.multimedia.R;
import com.linecorp.opengl.EGLRenderer;
import com.linecorp.opengl.EGLRendererSurfaceHolderCallback;
import com.linecorp.opengl.EGLRendererSurfaceTextureListener;
import com.linecorp.opengl.filter.ImageMediaFilterRenderer;
import com.linecorp.opengl.filter.vr.Vr360BaseMediaFilter;
import com.linecorp.opengl.filter.vr.Vr360MediaFilter;
import com.linecorp.opengl.filter.vr.Vr360MediaFilterTouchListener;
import com.linecorp.opengl.filter.vr.sensor.VrSensor;
import com.linecorp.opengl.math.Vector3F;

import java.util.concurrent.TimeUnit;

public class VrImageView extends FrameLayout {

    /**
     * Shared by all instances for animated field-of-view changes: one second, eased out by a
     * DecelerateInterpolator of factor 2.
     */
    private static final long animationDuration = TimeUnit.MILLISECONDS.toMillis(1000);
    private static final Interpolator interpolator = new DecelerateInterpolator(2);

    /**
     * Created in initialize and kept for the view's life; package-private, so code in the same
     * package can reach it.
     */
    Vr360MediaFilter mediaFilter;
    private ImageMediaFilterRenderer renderer;
    /**
     * Scratch vector that the polling loop fills with the current rotation, reused on each tick
     * instead of allocating.
     */
    private Vector3F rotationVector = new Vector3F();

    /**
     * Starts false, so touches do not rotate the view until setEnableTouchRotation(true) is
     * called.
     */
    private boolean touchRotationEnabled;
    private Vr360MediaFilterTouchListener touchListener;
    private View.OnTouchListener userTouchListener;

    private OnChageValueListenerRunnable valueChangeRunnable = new OnChageValueListenerRunnable();

    // listeners
    private VrImageViewInitializeListener initializeListener;
    private VrImageViewLoadImageListener loadImageListener;
    private VrImageViewAnimationListener animationListener;
    private VrImageViewRotationListener rotationListener;
    private VrImageViewFovListener fovListener;

    /**
     * Written only inside blocks synchronized on the view. It is true between onRendererStarted
     * and the next created, error or released callback.
     */
    private boolean initialized;
    private Bitmap pendingBitmap;

    public VrImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads useSurfaceView before anything is built and recycles the TypedArray right after,
        // as Android requires; both constructors follow this path.
        TypedArray typedAttrs = context.obtainStyledAttributes(attrs, R.styleable.VrImageView);
        boolean useSurfaceView = typedAttrs.getBoolean(R.styleable.VrImageView_useSurfaceView, false);
        typedAttrs.recycle();
        initialize(context, useSurfaceView);
    }

    public VrImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedAttrs = context.obtainStyledAttributes(attrs, R.styleable.VrImageView);
        boolean useSurfaceView = typedAttrs.getBoolean(R.styleable.VrImageView_useSurfaceView, false);
        typedAttrs.recycle();
        initialize(context, useSurfaceView);
    }

    public void setEnableSensorRotation(boolean enable) {
        // The change is handed to the filter's post instead of being applied directly.
        mediaFilter.post(new InnerRunnable(mediaFilter, enable));
    }

    /**
     * Static, so it holds only the filter and flag captured at call time and no reference to the
     * view.
     */
    private static class InnerRunnable implements Runnable {
        private Vr360MediaFilter filter;
        private boolean enable;

        public InnerRunnable(Vr360MediaFilter filter, boolean enable) {
            this.filter = filter;
            this.enable = enable;
        }

        @Override
        public void run() {
            filter.enableSensorRotation(enable);
        }
    };

    public void setEnableTouchRotation(boolean enable) {
        touchRotationEnabled = enable;
    }

    /**
     * Overridden so the caller's listener is stored rather than replacing the internal listener
     * installed in initialize, which keeps touch rotation working alongside it.
     */
    @Override
    public void setOnTouchListener(OnTouchListener l) {
        userTouchListener = l;
    }

    public void setOnInitializeListener(VrImageViewInitializeListener listener) {
        initializeListener = listener;
    }

    public void setOnLoadImageListener(VrImageViewLoadImageListener listener) {
        loadImageListener = listener;
    }

    public void setOnAnimationListener(VrImageViewAnimationListener listener) {
        animationListener = listener;
    }

    public void setOnRotationListener(VrImageViewRotationListener listener) {
        rotationListener = listener;
    }

    public void setOnFovListener(VrImageViewFovListener listener) {
        fovListener = listener;
    }

    /**
     * Writes straight into the filter's sensor, replacing any previous status listener.
     */
    public void setOnVrSensorStatusListener(VrSensor.VrSensorStatusListener listener) {
        mediaFilter.sensor.statusListener = listener;
    }

    public void setFovDegree(float degree) {
        mediaFilter.setFov(degree);
    }

    /**
     * Unlike setFovDegree, the change runs over animationDuration through the shared interpolator,
     * and the filter's animation callbacks arrive at InternalAnimationListener.
     */
    public void setFovWithAnimation(float degree) {
        mediaFilter.animateFov(degree, animationDuration, interpolator);
    }

    public float getFovDegree() {
        return mediaFilter.fov;
    }

    public EGLRenderer getRenderer() {
        return renderer;
    }

    /**
     * The filter is made before the renderer so setFilter receives it. The renderer's listeners
     * are attached before the surface view is added, since adding the surface view lets its
     * callbacks reach the renderer.
     */
    private void initialize(Context context, boolean useSurfaceView) {
        mediaFilter = new Vr360MediaFilter(context);
        mediaFilter.setAnimationListener(new InternalAnimationListener());

        renderer = new ImageMediaFilterRenderer(new InternalMediaFilterInitializeListener());
        renderer.setFilter(mediaFilter);
        renderer.listener = new InternalLoadTextureListener();

        if (useSurfaceView) {
            SurfaceView surfaceView = new SurfaceView(context);
            surfaceView.getHolder().addCallback(new EGLRendererSurfaceHolderCallback(renderer));
            addView(surfaceView);
        } else {
            TextureView textureView = new TextureView(context);
            textureView.setSurfaceTextureListener(new EGLRendererSurfaceTextureListener(renderer));
            addView(textureView);
        }

        // The filter supplies the touch listener. The internal listener is installed through
        // super.setOnTouchListener because this class's override only stores a user listener.
        touchListener = mediaFilter.createTouchListener();
        touchListener.limitFov();
        super.setOnTouchListener(new InternalTouchListener());
    }

    /**
     * Polls on the view's handler about 30 times a second (every 33 ms), comparing rotation X,
     * rotation Y and field of view with the last seen values and storing them when they differ. It
     * reposts itself until onRendererReleased removes it. Starting values of 0 make the first
     * nonzero reading count as a change.
     */
    class OnChageValueListenerRunnable implements Runnable {
        private float lastRotationX = 0;
        private float lastRotationY = 0;
        private float lastFov = 0;

        @Override
        public void run() {
            // Rotation is read only while a rotation listener is set, so without one the tracked
            // values are not updated.
            if (rotationListener != null) {
                mediaFilter.rotationManager.getRotation(rotationVector);

                if (lastRotationX != rotationVector.values[0]
                        || lastRotationY != rotationVector.values[1]) {
                    lastRotationX = rotationVector.values[0];
                    lastRotationY = rotationVector.values[1];
                    VrImageViewRotationListener listener = rotationListener;
                }
            }
            if (fovListener != null) {
                float fov = getFovDegree();
                if (lastFov != fov) {
                    lastFov = fov;
                    VrImageViewFovListener listener = fovListener;
                }
            }

            // loop
            postDelayed(this, 33);
        }
    };

    class InternalTouchListener implements OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // The user listener sees every event first, but its return value is ignored. The
            // result comes only from the touch-rotation path, and returning false leaves the event
            // unconsumed when rotation is off.
            if (userTouchListener != null) {
                userTouchListener.onTouch(view, event);
            }

            if (touchRotationEnabled == false) {
                return false;
            }
            return touchListener.onTouch(view, event);
        }
    };

    class InternalAnimationListener implements Vr360BaseMediaFilter.AnimationListener {
        @Override
        public final void onAnimationStart() {
            if (animationListener != null) {
                VrImageViewAnimationListener listener = animationListener;
            }
        }
        @Override
        public final void onAnimationEnd() {
            if (animationListener != null) {
                VrImageViewAnimationListener listener = animationListener;
            }
        }
        @Override
        public final void onAnimationCancel() {
            if (animationListener != null) {
                VrImageViewAnimationListener listener = animationListener;
            }
        }
        @Override
        public final void onAnimationRepeat() {
            if (animationListener != null) {
                VrImageViewAnimationListener listener = animationListener;
            }
        }
    }

    class InternalLoadTextureListener implements ImageMediaFilterRenderer.OnLoadTextureListener {
        @Override
        public final void onLoadStart() {
            if (loadImageListener != null) {
                VrImageViewLoadImageListener listener = loadImageListener;
            }
        }

        @Override
        public final void onLoadComplete() {
            if (loadImageListener != null) {
                VrImageViewLoadImageListener listener = loadImageListener;
            }
        }

        @Override
        public final void onLoadError() {
            if (loadImageListener != null) {
                VrImageViewLoadImageListener listener = loadImageListener;
            }
        }
    }

    class InternalMediaFilterInitializeListener implements EGLRenderer.OnInitializeListener {
        @Override
        public final void onRendererCreated() {
            // A newly created renderer has not started yet, so the flag stays cleared until
            // onRendererStarted.
            synchronized (VrImageView.this) {
                initialized = false;
            }
            if (initializeListener != null) {
                VrImageViewInitializeListener listener = initializeListener;
            }
        }

        @Override
        public final void onRendererStarted() {
            synchronized (VrImageView.this) {
                initialized = true;
            }
            // A bitmap held while the renderer was not running is handed over now that it has
            // started.
            if (pendingBitmap != null) {
                renderer.setBitmap(pendingBitmap);
            }
            if (initializeListener != null) {
                VrImageViewInitializeListener listener = initializeListener;
            }
            // Starts the polling loop on the view's handler; onRendererReleased removes it again.
            post(valueChangeRunnable);
        }

        @Override
        public final void onError(Throwable t) {
            synchronized (VrImageView.this) {
                initialized = false;
            }
            if (initializeListener != null) {
                VrImageViewInitializeListener listener = initializeListener;
            }
        }

        @Override
        public final void onRendererReleased() {
            synchronized (VrImageView.this) {
                initialized = false;
            }
            if (initializeListener != null) {
                VrImageViewInitializeListener listener = initializeListener;
            }
            // Stops the polling loop so it no longer reposts itself after the renderer is
            // released.
            removeCallbacks(valueChangeRunnable);
        }
    }

    public interface VrImageViewInitializeListener {
    }

    public interface VrImageViewLoadImageListener {
    }

    public interface VrImageViewAnimationListener {
    }

    public interface VrImageViewRotationListener {
    }

    public interface VrImageViewFovListener {
    }
}
