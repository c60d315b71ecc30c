/*
 * Runs OpenGL rendering on a dedicated looper thread and reports its lifecycle to an
 * OnInitializeListener on the main thread. attachSurface starts that thread. The thread creates
 * the native EGL context on the given Surface, or on a bufferWidth by bufferHeight pixel buffer,
 * then calls onSurfaceReady. It next flushes tasks queued before the thread existed, draws a first
 * frame, and keeps frames coming through a Choreographer vsync callback or a plain handler
 * runnable. Frame requests are counted in pendingFrames under frameLock. stop only sets a flag,
 * and the next frame on the render thread tears everything down.
 */
package com.linecorp.opengl;

import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Choreographer;
import android.view.Surface;

import com.linecorp.opengl.jni.EGLRendererJNI;
import com.linecorp.opengl.util.FpsLimiter;
import com.linecorp.opengl.util.PresentationClock;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class EGLRenderer {
    public EGLRenderer(OnInitializeListener initializeListener) {
        Looper mainLooper = Looper.getMainLooper();

        core = new EGLRendererCore();
        clock = new PresentationClock();
        fpsLimiter = new FpsLimiter();
        this.initializeListener = initializeListener;
        // Messages go through a handler on the main looper, so listener methods run on the main
        // thread whichever thread sent them.
        eventHandler = new EventHandler(mainLooper);
        setUseVsync(true);
    }

    public final synchronized void setUseVsync(boolean useVsync) {
        // Choreographer frame callbacks need API 16, so older devices use the handler runnable
        // even when vsync is requested. Afterwards exactly one of the two callbacks is non-null.
        if (useVsync && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            vsyncCallback = new EGLRendererVsyncRenderCallback();
            normalCallback = null;
        } else {
            normalCallback = new EGLRendererNormalRenderCallback();
            vsyncCallback = null;
        }
    }

    public final synchronized void post(Runnable runnable) {
        // Before the render thread has a handler, tasks wait in pendingTasks and are posted once
        // the first surface setup succeeds.
        if (renderHandler != null) {
            renderHandler.post(runnable);
        } else {
            pendingTasks.add(runnable);
        }
    }

    public final synchronized void runOnRenderThread(Runnable runnable) {
        if (renderHandler == null) {
            pendingTasks.add(runnable);
        } else if (renderHandler.getLooper() == Looper.myLooper()) {
            runnable.run();
        } else {
            renderHandler.post(runnable);
        }
    }

    public final void attachSurface(Surface newSurface) {
        // The render thread opens this in the finally block of its setup, so the caller blocks
        // until setup has finished, failed or returned early.
        final ConditionVariable sync = new ConditionVariable();

        synchronized (this) {
            surface = newSurface;

            renderThread = new Thread("EGLRenderer") {

                @Override
                public void run() {
                    Looper.prepare();

                    renderHandler = new Handler(Looper.myLooper());

                    if (vsyncCallback != null) {
                        choreographer = Choreographer.getInstance();
                    }

                    try {
                        // Message 0 (created) is sent before any setup, so it arrives even when
                        // setup fails.
                        eventHandler.sendMessage(eventHandler.obtainMessage(0));

                        synchronized (EGLRenderer.this) {
                            // A stop requested before the thread reached this point tears down at
                            // once, without creating a context.
                            if (destroying) {
                                destroy(releaseSurface);
                                return;
                            }

                            if (surface != null) {
                                core.initialize();
                                core.needsSetup = false;
                                if (!EGLRendererJNI.createWithWindow(core.handle, surface, core.glVersion, core.glEsVersionBit, false, 0L)) {
                                    throw new Exception("Could not createWithSurface EGLRenderer. glVersion: " + core.glVersion
                                            + " glEsVersionBit: " + core.glEsVersionBit);
                                }
                                core.active = true;
                            } else if (bufferWidth > 0 && bufferHeight > 0) {
                                core.initialize();
                                core.needsSetup = false;
                                if (!EGLRendererJNI.createWithPixelBuffer(core.handle, bufferWidth, bufferHeight, core.glVersion, core.glEsVersionBit, false, 0L)) {
                                    throw new Exception("Could not createWithPixelBuffer EGLRenderer. glVersion: " + core.glVersion
                                            + " glEsVersionBit: " + core.glEsVersionBit);
                                }
                                core.active = true;
                            } else {
                                return;
                            }

                            // The actual size is read back from the native side instead of being
                            // taken from the request.
                            surfaceWidth = EGLRendererJNI.getWidth(core.handle);
                            surfaceHeight = EGLRendererJNI.getHeight(core.handle);

                            onSurfaceReady(surfaceWidth, surfaceHeight);

                            clock.setTime(0);
                            clock.start();

                            // Queued tasks are posted rather than run, so they execute on the
                            // looper after setup and the first frame.
                            for (Runnable task = pendingTasks.poll(); task != null; task = pendingTasks.poll()) {
                                renderHandler.post(task);
                            }

                            // False means a stop was pending and destroy has already run, so no
                            // frame loop is started.
                            if (!renderFrame(true)) {
                                return;
                            }

                            ready = true;
                        }

                        eventHandler.sendMessage(eventHandler.obtainMessage(1));
                    } catch (Throwable t) {
                        // Setup failures, including exceptions from onSurfaceReady, are reported
                        // as message 2 and then torn down without releasing the surface.
                        eventHandler.sendMessage(eventHandler.obtainMessage(2, t));
                        destroy(false);
                        return;
                    } finally {
                        sync.open();
                    }

                    // Starts the frame loop; each callback reposts itself while frames remain.
                    if (vsyncCallback != null) {
                        choreographer.postFrameCallback(vsyncCallback);
                    } else {
                        renderHandler.post(normalCallback);
                    }

                    Looper.loop(); // blocking
                }
            };

            renderThread.start();
        }

        // Waits outside the lock so the render thread can take it during setup.
        sync.block();
    }

    public final synchronized void setSurfaceSize(int width, int height) {
        // Zero sizes are ignored. Otherwise the pending frame count is raised to at least three,
        // so drawing continues for that many callbacks after the change.
        if (width == 0 || height == 0) {
            return;
        }

        requestedWidth = width;
        requestedHeight = height;
        sizeChanged = true;

        scheduleRender(3);
    }

    public final synchronized boolean detachSurface() {
        return stop(true);
    }

    /**
     * Let the EGLRenderer know it should be destroyed.
     */
    public final synchronized boolean stop(boolean releaseSurface) {
        // Teardown happens on the render thread in renderFrame. The return value is what
        // TextureView's onSurfaceTextureDestroyed expects: false when the surface will be released
        // here.
        destroying = true;
        this.releaseSurface = releaseSurface;
        scheduleRender(1);
        return !releaseSurface;
    }

    public final Handler getEventHandler() {
        return eventHandler;
    }

    public final void requestRender() {
        scheduleRender(1);
    }

    /**
     * pendingFrames only grows here, to at least frame. A callback is posted only when no frames
     * were pending, because a positive count means a callback is already queued and will repost
     * itself. Example: from 0, scheduleRender(3) sets 3 and posts once, a later requestRender
     * changes nothing, and the callback renders three times.
     */
    private void scheduleRender(int frame) {
        boolean canRender;

        synchronized (frameLock) {
            canRender = (pendingFrames <= 0);
            if (pendingFrames < frame) {
                pendingFrames = frame;
            }
        }

        // The handler and choreographer are copied to locals because the render thread sets them
        // and destroy clears them. Before the thread exists nothing is posted, and the count waits
        // for the first loop callback.
        Handler handler = renderHandler;
        Choreographer currentChoreographer = choreographer;
        if (canRender && handler != null) {
            if (vsyncCallback != null) {
                if (currentChoreographer != null) {
                    currentChoreographer.postFrameCallback(vsyncCallback);
                }
            } else {
                handler.post(normalCallback);
            }
        }
    }

    /**
     * Runs on the render thread. Returns false only after a stop (teardown done) or when there is
     * no core, and that ends the callback chain.
     */
    final boolean renderFrame(boolean firstTime) {
        if (destroying) {
            destroy(releaseSurface);
            return false;
        } else if (core == null) {
            return false;
        }

        boolean needResize = false;
        int resizedWidth = 0;
        int resizedHeight = 0;

        synchronized (this) {
            if (sizeChanged) {
                sizeChanged = false;

                // Only a real difference from the current surface size triggers a resize; a
                // repeated report of the same size just clears the flag.
                if (surfaceWidth != requestedWidth || surfaceHeight != requestedHeight) {
                    needResize = true;
                    resizedWidth = requestedWidth;
                    resizedHeight = requestedHeight;
                }
            }
        }

        if (needResize) {
            EGLRendererJNI.resize(core.handle, resizedWidth, resizedHeight);
            surfaceWidth = resizedWidth;
            surfaceHeight = resizedHeight;

            onSizeChanged(surfaceWidth, surfaceHeight);
        }

        boolean shouldDraw = true;

        if (fpsLimiter != null) {
            // The limiter decides from the clock's microseconds whether this frame is drawn; a
            // skipped frame still returns true, so the loop continues.
            shouldDraw = fpsLimiter.shouldDraw(clock.getMicros());
        }

        if (shouldDraw) {
            // core.render() runs only when onDrawFrame returns true.
            if (onDrawFrame(firstTime)) {
                core.render();
            }
        }

        return true;
    }

    private synchronized void destroy(boolean releaseSurface) {
        // Only a core whose context was created is released. After a stop before setup or a
        // failed context creation there is none, and onSurfaceReady has not run.
        if (core.active) {
            onRelease();
            core.release();
        }

        if (surface != null && releaseSurface) {
            surface.release();
            surface = null;
        }

        ready = false;
        destroying = false;
        // Quitting the looper lets Looper.loop return and the render thread finish. Clearing
        // renderHandler makes later post calls queue again for the next attachSurface.
        if (renderHandler != null && renderHandler.getLooper() != null) {
            renderHandler.getLooper().quit();
        }
        renderHandler = null;
        choreographer = null;

        // Notify to application
        if (eventHandler != null) {
            eventHandler.sendMessage(eventHandler.obtainMessage(3));
        }
    }

    protected abstract void onSurfaceReady(int surfaceWidth, int surfaceHeight) throws Exception;

    protected void onHandleMessage(Message msg) {
        // DO NOTHING
    }

    protected abstract boolean onDrawFrame(boolean firstTime);

    protected abstract void onSizeChanged(int surfaceWidth, int surfaceHeight);

    protected abstract void onRelease();

    public class EventHandler extends Handler {

        public EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Codes 0 to 3 map to created, started, error and released; any other code is passed
            // to onHandleMessage for subclasses.
            switch (msg.what) {
                case 0:
                    if (initializeListener != null) {
                        initializeListener.onRendererCreated();
                    }
                    break;
                case 1:
                    if (initializeListener != null) {
                        initializeListener.onRendererStarted();
                    }
                    break;
                case 2:
                    if (initializeListener != null) {
                        initializeListener.onError((Throwable) msg.obj);
                    }
                    break;
                case 3:
                    if (initializeListener != null) {
                        initializeListener.onRendererReleased();
                    }
                    break;
                default:
                    onHandleMessage(msg);
                    break;
            }
        }
    }

    class EGLRendererVsyncRenderCallback implements Choreographer.FrameCallback {

        @Override
        public void doFrame(long frameTimeNanos) {
            boolean hasMoreFrames;
            // Consumes one pending frame before drawing, then reposts for the next vsync while
            // frames remain or continuous rendering is on.
            synchronized (frameLock) {
                if (pendingFrames > 0) {
                    pendingFrames--;
                }
                hasMoreFrames = pendingFrames > 0;
            }

            if (!renderFrame(false)) {
                return;
            }

            if ((continuousRender || hasMoreFrames) && choreographer != null) {
                choreographer.postFrameCallback(this);
            }
        }
    }

    class EGLRendererNormalRenderCallback implements Runnable {

        @Override
        public void run() {
            boolean hasMoreFrames;
            // Same frame accounting as the vsync callback, but reposted straight to the render
            // handler.
            synchronized (frameLock) {
                if (pendingFrames > 0) {
                    pendingFrames--;
                }
                hasMoreFrames = pendingFrames > 0;
            }

            if (!renderFrame(false)) {
                return;
            }

            if ((continuousRender || hasMoreFrames) && renderHandler != null) {
                renderHandler.post(this);
            }
        }
    }

    public static interface OnInitializeListener {
        void onRendererCreated();

        void onError(Throwable t);

        void onRendererStarted();

        void onRendererReleased();
    }

    public Thread renderThread;
    public Surface surface;
    /**
     * Size of the offscreen pixel buffer used when attachSurface is given no Surface.
     */
    public int bufferWidth, bufferHeight;
    public int surfaceWidth, surfaceHeight;
    protected String name;
    /** The GL extensions string, read once when first needed. */
    public String extensions;

    /**
     * Runnables posted before the render handler exists; they are moved into the handler after the
     * first successful setup.
     */
    protected final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<Runnable>();
    
    public final EGLRendererCore core;
    final PresentationClock clock;
    EGLRendererVsyncRenderCallback vsyncCallback;
    EGLRendererNormalRenderCallback normalCallback;
    protected Handler renderHandler;
    Choreographer choreographer;

    boolean ready = false;
    private boolean continuousRender = false;

    /**
     * Guards only pendingFrames, so scheduling a frame from any thread does not wait on the
     * renderer's own lock.
     */
    private Object frameLock = new Object();
    private int pendingFrames = 0;

    /**
     * Set by stop and checked by the render thread at setup and on each frame, which then calls
     * destroy.
     */
    boolean destroying = false;
    private boolean releaseSurface = false;
    private boolean sizeChanged = false;
    private int requestedWidth, requestedHeight;
    private final FpsLimiter fpsLimiter;

    private final OnInitializeListener initializeListener;
    protected final EventHandler eventHandler;
}
