/*
 * Wraps an MMPlayer in a numbered state machine, so callers can ask for play, pause, seek or a new
 * source at any time and have it applied in an allowed order. Public methods set fields and post
 * requests to a StateHandler running on its own thread. StateChangeListener makes the player calls
 * for each state entered there, and the player's prepared and completion callbacks post further
 * requests. Listener callbacks go out through EventHandler on the looper given at construction.
 * Replaced textures are queued and released on the state thread when state 2 prepares or state 9
 * is entered.
 */
package com.linecorp.multimedia.util;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.linecorp.multimedia.LineMediaPlayer;
import com.linecorp.multimedia.MMPlayer;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class StatefulMediaPlayer {

    public interface GetDataSourceTask {
        PlayerDataSource getDataSource() throws Exception;
    }

    public interface OnProgressListener {
        public void onProgress(MMPlayer player);
    }

    public interface OnStartListener {
        void onStart(MMPlayer player);
    }

    public interface OnPauseListener {
        void onPause(MMPlayer player);
    }

    class InternalErrorListener implements MMPlayer.OnErrorListener {

        @Override
        public final boolean onError(MMPlayer player, Exception e) {
            // Stops the actions of states 4 to 7 until a new source is set, and forwards the error
            // to errorListener through eventHandler.
            hasError = true;
            notifyError(e);
            return true;
        }
    }

    class InternalCompletionListener implements MMPlayer.OnCompletionListener {

        @Override
        public final void onCompletion(MMPlayer player) {
            // Clears playRequested so that a later pause or stop does nothing. State 6 may only
            // follow 5 or 6.
            playRequested = false;
            stateHandler.requestState(6);
        }
    }

    class InternalPreparedListener implements MMPlayer.OnPreparedListener {

        @Override
        public final void onPrepared(MMPlayer player) {
            // State 4 may only follow 2 or 3, so a prepared callback that arrives in any other
            // state stays pending.
            stateHandler.requestState(4);
        }
    }

    public final MMPlayer player;
    public final StateHandler stateHandler;

    private final Context appContext;
    /**
     * A concurrent queue, because textures are added on caller threads and drained on the state
     * thread.
     */
    private final Queue<SurfaceTexture> pendingTextures = new ConcurrentLinkedQueue<SurfaceTexture>();
    private final EventHandler eventHandler;

    public boolean playRequested = false;
    private boolean released = false;

    /**
     * -1 means no deferred seek. seekTo sets it when called outside states 4 to 7.
     */
    private int pendingSeek = -1;
    public boolean hasError = false;

    public SurfaceTexture surfaceTexture;
    private Surface surface;
    public PlayerDataSource dataSource;
    public GetDataSourceTask dataSourceTask;

    public OnProgressListener progressListener;
    public MMPlayer.OnPreparedListener preparedListener;
    public OnStartListener startListener;
    public OnPauseListener pauseListener;
    public MMPlayer.OnErrorListener errorListener;
    public MMPlayer.OnCompletionListener completionListener;

    public StatefulMediaPlayer(Context context) {
        // Uses the calling thread's looper for events if it has one, otherwise the main looper.
        this(context, Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper(), new LineMediaPlayer());
    }

    public StatefulMediaPlayer(Context context, Looper looper, MMPlayer player) {
        // Only the application context is kept; it is passed to setDataSource in state 2.
        this.appContext = context.getApplicationContext();
        // Blocks until the state thread's handler exists.
        this.stateHandler = StateHandler.createOnBackgroundThread();
        this.eventHandler = new EventHandler(looper);
        this.player = player;
        this.player.setOnCompletionListener(new InternalCompletionListener());
        this.player.setOnErrorListener(new InternalErrorListener());
        this.player.setOnPreparedListener(new InternalPreparedListener());

        final StateManager manager = stateHandler.getStateManager();
        manager.changeListener = new StateChangeListener();

        // each state may only be entered from the listed states
        manager.setPrecedingStates(1, new int[] {0});
        // State 2 does not list 0 or 4, so a request for 2 made in either state waits in the
        // queue.
        manager.setPrecedingStates(2, new int[] {
        		1, 2, 3, 5, 7, 8, 6
        });
        manager.setPrecedingStates(3, new int[] {2});
        manager.setPrecedingStates(4, new int[] {2, 3});
        manager.setPrecedingStates(5, new int[] {
        		5, 4, 7, 6
        });
        manager.setPrecedingStates(6, new int[] {6, 5});
        manager.setPrecedingStates(7, new int[] {
        		7, 5, 4
        });
        manager.setPrecedingStates(8, new int[] {
        		8, 4, 5, 7, 6
        });
        // Neither 0 nor 9 has a preceding list, so both can always be entered, and entering either
        // clears every pending request.
        manager.setCancelAll(0);
        manager.setCancelAll(9);

        // entering state 3 drops pending requests for states 5 and 7
        int[] cancels = {5, 7};
        // Fetches or creates the State entry directly, the same way setPrecedingStates does inside
        // StateManager.
        StateManager.State state = manager.states.get(3);
        if (state == null) {
            state = new StateManager.State();
            manager.states.put(3, state);
        }
        state.cancels = cancels;
    }

    public final void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        if (this.surfaceTexture != null) {
            // The old texture is only queued here; it is released on the state thread.
            pendingTextures.add(this.surfaceTexture);
        }

        this.surfaceTexture = surfaceTexture;
        // State 1 may only follow 0, so the request waits until a reset has run.
        stateHandler.requestState(1);
    }

    public final void reset() {
        if (surfaceTexture != null) {
            pendingTextures.add(surfaceTexture);
        }

        surfaceTexture = null;
        playRequested = false;
        pendingSeek = -1;
        dataSource = null;
        dataSourceTask = null;

        // State 0 is always enterable and clears the queue. player.reset then runs on the state
        // thread.
        stateHandler.requestState(0);
    }

    public final void play() {
        playRequested = true;

        // State 5 may not follow 3. Requesting 2 first lets 5 follow once it is allowed, and
        // entering 2 from 3 skips preparing again.
        if(stateHandler.getState() == 3) {
        	stateHandler.requestState(2);
        }

        // Waits in the queue unless the state is 4, 5, 6 or 7.
        stateHandler.requestState(5);
    }

    public final void pause() {
        if (playRequested) {

            playRequested = false;
            final int state = stateHandler.getState();

            // In these states preparation has not finished, so 3 is requested instead of 7.
            // Entering 3 also cancels pending 5 and 7; 3 may only follow 2, so from 0 or 1 it
            // waits.
            if (state == 2
                    || state == 0
                    || state == 1) {

            	stateHandler.requestState(3);
            } else {
            	stateHandler.requestState(7);
            }
        }
    }

    public final void stop() {

        if (playRequested) {
        	playRequested = false;
        	// State 8 may follow 4, 5, 6, 7 or 8.
        	stateHandler.requestState(8);
        }
    }

    public final void release(boolean releaseTexture) {

        playRequested = false;
        // Makes isAvailable return false from now on.
        released = true;

        if(surfaceTexture != null && releaseTexture) {
            pendingTextures.add(surfaceTexture);
            surfaceTexture = null;
        }

        // Requested before quit so that state 9 runs before the looper quits. The texture is kept
        // when releaseTexture is false.
        stateHandler.requestState(9);

        stateHandler.quit();

        // Cleared on the caller's thread. EventHandler checks each listener for null, so events
        // still queued deliver nothing.
        this.progressListener = null;
        this.preparedListener = null;
        this.startListener = null;
        this.pauseListener = null;
        this.errorListener = null;
        this.completionListener = null;

    }

    public final boolean isStopped() {
    	return stateHandler.getState() == 8;
    }

    public final boolean isAvailable() {

        if (!released &&
                !hasError &&
                this.player != null && !this.player.isReleased()) {

            try {
            	// The state thread ends once the quit message is processed, so this turns false
            	// after release completes. Any exception also gives false.
            	return stateHandler.getLooper().getThread().isAlive();
            } catch (Exception ex) {
                return false;
            }
        }

        return false;
    }

    public final int getDuration() {

    	final int state = stateHandler.getState();

        // Outside states 4 to 7 this returns 0 without asking the player.
        if(state != 4 && state != 5
                && state != 6 && state != 7) {
            return 0;
        }

        return player.getDuration();
    }

    public final int getCurrentPosition() {

    	final int state = stateHandler.getState();
        if(state != 4 && state != 5
                && state != 6 && state != 7) {
            return 0;
        }

        return player.getCurrentPosition();
    }

    public final void seekTo(int pos) {

        // Cleared first so that an older deferred seek cannot override this one when state 4 is
        // entered.
        pendingSeek = -1;

    	final int state = stateHandler.getState();
        if(state != 4 && state != 5
                && state != 6 && state != 7) {
            // Replayed when state 4 is entered, but only if the position is positive.
            pendingSeek = pos;
            return;
        }

        player.seekTo(pos);
    }

    private float volume = 1.0f;

    public final void setVolume(float volume) {
        // Stored so that state 2 applies it to the player again. Any exception from the player is
        // ignored.
        this.volume = volume;
        try {
            player.setVolume(volume);
        } catch (Exception e) {
        }
    }

    private boolean useCache = true;

    public final void setUseCache(boolean enabled) {
        // Also applied to the player again on entering state 2.
        useCache = enabled;
        player.setUseCache(useCache);
    }

    /**
     * Locks the same monitor as the check in state 2, so a task replaced while its getDataSource
     * is running is detected.
     */
    public final synchronized void setDataSource(PlayerDataSource dataSource) {

        // Clears hasError so that states 4 to 7 act again.
        playRequested = false;
        hasError = false;
        pendingSeek = -1;

        this.dataSource = dataSource;
        this.dataSourceTask = null;

        // State 2 may not follow 0 or 4; in those states the request waits.
        stateHandler.requestState(2);
    }

    public final synchronized void setDataSourceTask(GetDataSourceTask task) {

        playRequested = false;
        hasError = false;
        pendingSeek = -1;

        this.dataSource = null;
        this.dataSourceTask = task;

        stateHandler.requestState(2);
    }

    public final void setOnBufferingUpdateListener(MMPlayer.OnBufferingUpdateListener listener) {

        player.setOnBufferingUpdateListener(listener);
    }

    public final void setOnInfoListener(MMPlayer.OnInfoListener listener) {

        player.setOnInfoListener(listener);
    }

    public final void setOnSeekCompleteListener(MMPlayer.OnSeekCompleteListener listener) {

        player.setOnSeekCompleteListener(listener);
    }

    public final void setOnVideoSizeChangedListener(MMPlayer.OnVideoSizeChangedListener listener) {

        player.setOnVideoSizeChangedListener(listener);
    }

    public final void setOnPlayPositionListener(long[] positions,
                                                long interval,
                                                MMPlayer.OnPlayPositionListener listener) {

        player.setOnPlayPositionListener(positions, interval, listener);
    }

    public final void setOnHttpConnectionListener(MMPlayer.OnHttpConnectionListener listener) {

        player.setOnHttpConnectionListener(listener);
    }

    public final void notifyError(Exception error) {

        this.hasError = true;
        // EventHandler code 4 passes the error to errorListener on the event looper.
        Message msg = eventHandler.obtainMessage(4, error);
        eventHandler.sendMessage(msg);
    }
    class StateChangeListener implements StateManager.OnChangeStateListener {
        @Override
        public final void onStateChanged(int prevState, int newState) {
            switch (newState) {
                case 0:
                {
                    player.reset();
                    break;
                }
                case 1:
                {
                    break;
                }
                case 2:
                {
                    // The progress event is sent on every entry to 2, including from 3.
                    eventHandler.sendEmptyMessage(0);

                    // Coming from 3, the player has already been given its source, so preparing is
                    // skipped.
                    if (prevState == 3) {
                    	break;
                    }

                    try {
                    	while(true) {

                    		final SurfaceTexture texture = pendingTextures.poll();
	                        if (texture == null) {
	                            break;
	                        }

	                        texture.release();
                    	}

                        player.setVolume(volume);
                        player.setUseCache(useCache);
                        // Switches the player to the new surface before releasing the old one. A
                        // null texture gives a null surface.
                        final Surface oldSurface = surface;
                        surface = surfaceTexture != null ? new Surface(surfaceTexture) : null;
                        player.setSurface(surface);
                        if (oldSurface != null) {
                            oldSurface.release();
                        }

                        GetDataSourceTask task = null;
                        // The task runs on the state thread, and only when no direct source is
                        // set.
                        if (dataSource == null && (task = dataSourceTask) != null) {
                            final PlayerDataSource source = task.getDataSource();
                            synchronized (StatefulMediaPlayer.this) {
                                // If the source or task was replaced while getDataSource ran, the
                                // result is discarded and the break leaves the switch without
                                // preparing.
                                if(task == dataSourceTask) {
                                	dataSource = source;
                                } else {
                                	break;
                                }
                            }
                        }

                        // If neither a source nor a task is set, dataSource is null here; the call
                        // throws and the catch reports the exception as an error.
                        player.setDataSource(appContext,
                                dataSource.uri,
                                dataSource.headers, dataSource.key);
                        player.prepare();

                    } catch (Exception e) {
                    	// Any failure while preparing sets hasError and reaches errorListener.
                    	notifyError(e);
                    }

                    break;
                }
                case 3:
                {
                    // Entering 3 sends both the prepared and the pause events.
                    eventHandler.sendEmptyMessage(1);
                    eventHandler.sendEmptyMessage(3);
                    break;
                }
                case 4:
                {
                	if (!hasError)  {
	                	// The prepared event is sent here only when state 4 follows 2 directly;
	                	// coming from 3 it was already sent on entering 3.
	                	if(prevState == 2) {
	                		eventHandler.sendEmptyMessage(1);
	                	}

	                    // Only positive positions are replayed, so a deferred seek to 0 is not
	                    // applied.
	                    if (pendingSeek > 0) {
	                        player.seekTo(pendingSeek);
	                        pendingSeek = -1;
	                    }
                    }
                    break;
                }
                case 5:
                {
                	if (!hasError) {
	                    player.start();
	                    eventHandler.sendEmptyMessage(2);
                	}

                    break;
                }
                case 8:
                {
                	// Runs even when hasError is set.
                	player.stop();

                    break;
                }
                case 6:
                {
                    if (!hasError) {
                    	eventHandler.sendEmptyMessage(5);
                    }

                    break;
                }
                case 7: {
                	if (!hasError) {
	                	player.pause();
	                	eventHandler.sendEmptyMessage(3);
                	}

                	break;
                }
                case 9:
                {
                    // Releases the player and its surface first, then every queued texture.
                    player.release();
                    // The surface is released after the player, so the player never keeps a
                    // released surface.
                    if (surface != null) {
                        surface.release();
                        surface = null;
                    }
                    while (true) {
                        final SurfaceTexture texture = pendingTextures.poll();
                        if (texture == null) {
                            break;
                        }

                        texture.release();
                    }

                    break;
                }
            }
        }
    }

    /**
     * Runs listener callbacks on the looper given to the outer constructor, keyed by code: 0
     * progress, 1 prepared, 2 start, 3 pause, 4 error, 5 completion.
     */
    class EventHandler extends Handler {

        public EventHandler(Looper looper) {
            super(looper);
        }

        @Override public void handleMessage(Message msg) {

            switch (msg.what) {

                case 0:
                    if (progressListener != null) {
                        progressListener.onProgress(player);
                    }
                    break;

                case 1:
                    if (preparedListener != null) {
                        preparedListener.onPrepared(player);
                    }
                    break;
                case 2:
                    if (startListener != null) {
                        startListener.onStart(player);
                    }
                    break;

                case 3:
                	if (pauseListener != null) {
                        pauseListener.onPause(player);
					}

                	break;
                case 5:
                    if (completionListener != null) {
                        completionListener.onCompletion(player);
                    }
                    break;
                case 4:
                    if (errorListener != null) {
                        // msg.obj is the exception passed to notifyError.
                        errorListener.onError(player, (Exception) msg.obj);
                    }
                    break;
            }
        }
    }
}
