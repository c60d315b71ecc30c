/*
 * Drives a track's input and output through two Android Handlers, one per listener, each bound to
 * the looper given with that listener. scheduleInput and scheduleOutput post one immediate message
 * when the track is running, the listener is set and the subclass reports readiness. Each message
 * calls processInput or processOutput with a batch hint of 5 under the track lock, hands any
 * exception to that listener's onError, then reposts itself 33 ms later. Ticks continue while
 * running, even when a side is not ready. release clears running and drops pending messages, which
 * ends both chains. Listeners may be set before or after start, since start schedules both sides.
 */
package com.linecorp.recorder.core.tracks;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.linecorp.opengl.util.PresentationClock;
import com.linecorp.recorder.core.MediaTrack;

public abstract class BaseMediaTrack implements MediaTrack {

    /**
     * Package-private so subclasses here can pass it to processOutput outside the handler loop,
     * such as the final drain on release or a caller-driven pull.
     */
    MediaTrack.OnOutputBufferListener outputListener;
    private MediaTrack.OnInputBufferListener inputListener;

    /**
     * Each handler is null exactly when its listener is null, because the setters assign or clear
     * both together.
     */
    private Handler
            inputHandler,
            outputHandler;

    /**
     * Set by start and cleared by release; every scheduling path and every handler message checks
     * it, so no processing happens outside that window.
     */
    private boolean running;

    /**
     * Batch hints passed to processInput and processOutput on each tick; with 5 per 33 ms tick, an
     * always-ready listener gets about 5 × 1000 / 33 ≈ 151 buffers per second from polling alone,
     * more when extra messages are scheduled.
     */
    private int inputBatchSize = 5;
    private int outputBatchSize = 5;
    private long messageDelayMs = 33;

    @Override
    public synchronized void start(PresentationClock clock) throws Exception {
        running = true;
        // scheduleInput() posts an immediate input message when an input listener is set and input is
        // ready.
        scheduleInput();
        scheduleOutput();
    }

    @Override
    public synchronized void release() {
        // Cleared first so a message already dequeued returns at its running check without
        // reposting. Handlers and listeners are kept, so a later start resumes with them.
        running = false;
        if (outputHandler != null) {
            outputHandler.removeMessages(MSG_PROCESS);
        }
        if (inputHandler != null) {
            inputHandler.removeMessages(MSG_PROCESS);
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public synchronized void setInputBufferListener(MediaTrack.OnInputBufferListener listener, Looper looper) {

        // Dropping the old handler's messages before replacing it keeps two polling chains from
        // running at once.
        if (inputHandler != null) {
            inputHandler.removeMessages(MSG_PROCESS);
        }

        // A null listener turns the input side off entirely; scheduleInput then posts nothing.
        if (listener == null) {
            inputHandler = null;
            inputListener = null;
            return;
        }

        // use current thread looper if looper was set null.
        if (looper == null) {
            looper = Looper.myLooper();
        }
        // if current thread looper was not found, use main process looper.
        if (looper == null) {
            looper = Looper.getMainLooper();
        }

        inputHandler = new MediaTrackHandler(looper, false);
        inputListener = listener;

        // Posts immediately only if the track is already running; otherwise start schedules it.
        scheduleInput();
    }

    @Override
    public synchronized void setOutputBufferListener(MediaTrack.OnOutputBufferListener listener, Looper looper) {

        if (outputHandler != null) {
            outputHandler.removeMessages(MSG_PROCESS);
        }

        if (listener == null) {
            outputHandler = null;
            outputListener = null;
            return;
        }

        // use current thread looper if looper was set null.
        if (looper == null) {
            looper = Looper.myLooper();
        }
        // if current thread looper was not found, use main process looper.
        if (looper == null) {
            looper = Looper.getMainLooper();
        }

        outputHandler = new MediaTrackHandler(looper, true);
        outputListener = listener;

        scheduleOutput();
    }

    /**
     * Readiness gates both the immediate post and each tick's processing, but a tick that finds a
     * side not ready still reposts itself.
     */
    protected abstract boolean isOutputReady();

    protected abstract boolean isInputReady();

    /**
     * Called with the track lock held; the hint is the batch size, and any exception thrown goes
     * to the listener's onError.
     */
    protected abstract void processInput(int inputSizeHint, MediaTrack.OnInputBufferListener listener) throws Exception;

    protected abstract void processOutput(int outputSizeHint, MediaTrack.OnOutputBufferListener listener) throws Exception;

    @Override
    public final synchronized void scheduleInput() {
        // Removing before sending replaces a pending delayed tick with an immediate one, so each
        // handler holds at most one queued message.
        if (!running){
            return;
        }

        if (inputListener != null) {
            if (inputHandler == null){
                return;
            }

            if (!isInputReady()){
                return;
            }

            inputHandler.removeMessages(MSG_PROCESS);
            inputHandler.sendEmptyMessage(MSG_PROCESS);
        }
    }

    /**
     * Output counterpart of scheduleInput(). Calling it after new data exists delivers output without
     * waiting for the 33 ms tick.
     */
    public final synchronized void scheduleOutput() {
        if (!running){
            return;
        }

        if (outputListener != null) {
            if (outputHandler == null){
                return;
            }

            if (!isOutputReady()){
                return;
            }

            outputHandler.removeMessages(MSG_PROCESS);
            outputHandler.sendEmptyMessage(MSG_PROCESS);
        }
    }

    /**
     * The only message type; removeMessages with it clears a handler's whole chain.
     */
    private static final int MSG_PROCESS = 1;

    /**
     * isOutput chooses whether this handler drives processOutput or processInput, and which
     * listener's onError receives failures.
     */
    class MediaTrackHandler extends Handler {
        private boolean isOutput = false;

        public MediaTrackHandler(Looper looper, boolean isOutput) {
            super(looper);
            this.isOutput = isOutput;
        }

        @Override
        public void handleMessage(Message msg) {
            // Taking the track lock means processing never overlaps start, release or listener
            // changes made from another thread.
            synchronized (BaseMediaTrack.this) {
                // A stopped track returns without reposting, which ends this handler's chain.
                if (!running) {
                    return;
                }
                try {
                    if (isOutput) {
                        if (isOutputReady()) {
                            processOutput(outputBatchSize, outputListener);
                        }
                    } else {
                        if (isInputReady()) {
                            processInput(inputBatchSize, inputListener);
                        }
                    }
                } catch (Exception e) {
                    if (isOutput) {
                        if (outputListener != null) {
                            outputListener.onError(e);
                        }
                    } else {
                        if (inputListener != null) {
                            inputListener.onError(e);
                        }
                    }
                }
                // still should continue to deliver to the next message
                sendEmptyMessageDelayed(MSG_PROCESS, messageDelayMs);
            }

        }
    }

}
