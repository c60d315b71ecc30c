/*
 * Plays video inside a frame layout by binding a StatefulMediaPlayer to this view and registering
 * a single internal listener on it. That listener passes every playback event first to an optional
 * manager and then to any listener the caller set on the view. Video is drawn either straight into
 * a TextureView or, when a media filter is set, through a filter renderer that gives the player a
 * virtual surface instead. When a drawing surface is destroyed, the player's source is remembered
 * in a field and the player is reset; when a surface appears again, that source is reapplied.
 * Start, pause and stop go to the manager when one is set, otherwise straight to the player, and
 * measuring sizes the texture view from the scale type and the video's aspect ratio.
 */
package com.linecorp.multimedia.ui;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.linecorp.multimedia.MMConfig;
import com.linecorp.multimedia.MMPlayer;
import com.linecorp.multimedia.util.PlayerDataSource;
import com.linecorp.multimedia.util.StatefulMediaPlayer;
import com.linecorp.multimedia.util.StatefulMediaPlayerPool;
import com.linecorp.opengl.EGLRenderer;
import com.linecorp.opengl.EGLRendererSurfaceTextureListener;
import com.linecorp.opengl.filter.MediaFilter;
import com.linecorp.opengl.filter.SurfaceMediaFilterRenderer;

public class LineVideoView extends FrameLayout {
    /**
     * Chooses how onMeasure fits the video: FIT_XY stretches it to fill the view, CENTER_CROP
     * fills the view and cuts off the overflowing side, and CENTER_INSIDE shows the whole frame
     * and leaves bars.
     */
    public enum ScaleType {
        FIT_XY,
        CENTER_CROP,
        CENTER_INSIDE
    }

    /**
     * Optional coordinator. When it is set, start, pause and stop hand the request to it instead
     * of driving the player, and InternalListener also tells it about lifecycle events.
     */
    public VideoViewManager viewManager;
    private TextureView textureView;
    private StatefulMediaPlayer player;
    /**
     * Used by prepareDataSource only when no usable player is bound; replacing it has no effect on
     * a player that is already bound.
     */
    private StatefulMediaPlayerPool.PlayerCreator playerCreator = new StatefulMediaPlayerPool.DefaultPlayerCreator();
    /**
     * One instance is registered for every player callback in bindPlayer, and detachPlayer clears
     * each of those registrations.
     */
    private InternalListener internalListener = new InternalListener();
    /**
     * Set by a surface-destroyed callback just before the player is reset, and read by the next
     * surface-available callback to restore playback. bindPlayer clears it, so a newly bound
     * player never receives the source remembered from another player.
     */
    protected PlayerDataSource dataSource;
    /**
     * Kept on the view so that bindPlayer can apply it to any player attached later.
     */
    protected float volume = 1;
    protected ScaleType scaleType = ScaleType.FIT_XY;
    /**
     * Passed to the player's setUseCache, both when it changes and in bindPlayer.
     */
    protected boolean enableIgnoreWriteCacheException = true;
    protected boolean opaque = true;

    /**
     * When non-null, initTextureView builds the filter pipeline instead of rendering directly to
     * the TextureView.
     */
    protected MediaFilter mediaFilter;
    /**
     * This field and virtualSurfaceListener are set only while a filtered texture view exists;
     * detachPlayer nulls both.
     */
    protected SurfaceMediaFilterRenderer filterRenderer;
    protected InnerVirtualSurfaceListener virtualSurfaceListener;

    protected MMPlayer.OnPreparedListener preparedListener;
    protected MMPlayer.OnErrorListener errorListener;
    protected MMPlayer.OnBufferingUpdateListener bufferingUpdateListener;
    protected MMPlayer.OnCompletionListener completionListener;
    protected MMPlayer.OnInfoListener infoListener;
    protected StatefulMediaPlayer.OnStartListener startListener;
    protected StatefulMediaPlayer.OnPauseListener pauseListener;
    protected StatefulMediaPlayer.OnProgressListener progressListener;
    protected MMPlayer.OnVideoSizeChangedListener videoSizeChangedListener;
    protected MMPlayer.OnSeekCompleteListener seekCompleteListener;
    protected MMPlayer.OnPlayPositionListener playPositionListener;
    protected MMPlayer.OnHttpConnectionListener httpConnectionListener;
    /**
     * Stored so that bindPlayer can register the position listener again on a later player.
     */
    protected long[] playPositions;
    protected long positionInterval;

    //#####################################################
    //	#### Constructors ####
    //#####################################################
    public LineVideoView(Context context) {
        super(context);
    }

    public LineVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPlayerCreator(StatefulMediaPlayerPool.PlayerCreator playerCreator) {
        this.playerCreator = playerCreator;
    }

    //#####################################################
    //	#### Common Control API ####
    //#####################################################

    public final void attachPlayer(StatefulMediaPlayer player) {
        // detach previous player
        if (this.player != null)
            detachPlayer();

        // The player must be bound before any view is built, because the surface callbacks call
        // methods on this.player as soon as a surface appears.
        bindPlayer(player);

        // player is preparing or prepared new data source
        if (player.dataSource != null) {
            // A view is built here only for a player that already has a source; otherwise one is
            // built later by prepareDataSource. With a filter, restorePlayer rebuilds the pipeline
            // and reloads the source. Without a filter, the player's own SurfaceTexture is handed
            // to the new TextureView, which happens only when media codec is supported.
            if (this.mediaFilter != null)
                restorePlayer();
            else
                initTextureView(player.surfaceTexture);
        }
    }

    public final StatefulMediaPlayer detachPlayer() {
        // The field is cleared before the texture view is removed. releaseTextureView(false)
        // leaves the surface listener active, so if its destroy callback runs it finds no player
        // and neither remembers the source nor resets the player.
        StatefulMediaPlayer p = this.player;

        // unbind listener
        this.player = null;
        if (p != null) {
            p.startListener = null;
            p.pauseListener = null;
            p.progressListener = null;
            p.preparedListener = null;
            p.errorListener = null;
            p.setOnBufferingUpdateListener(null);
            p.setOnVideoSizeChangedListener(null);
            p.setOnInfoListener(null);
            p.completionListener = null;
            p.setOnSeekCompleteListener(null);
            // Position tracking is cleared with null positions and a zero interval.
            p.setOnPlayPositionListener(null, 0, null);
            p.setOnHttpConnectionListener(null);
        }

        // release texture view
        releaseTextureView(false);

        // release filter renderer
        if (this.filterRenderer != null) {
            // With a filter, the player drew into the virtual surface owned by this renderer, so
            // its listener is deactivated and the player is reset before the renderer is dropped.
            // A player detached from an unfiltered view is returned without a reset.
            this.filterRenderer.setFilter(null);
            this.virtualSurfaceListener.deactivate();
            if (p != null) p.reset();
            this.filterRenderer = null;
            this.virtualSurfaceListener = null;
        }

        // Returns the detached player, or null if none was bound, with no listeners of this view
        // left on it.
        return p;
    }

    /**
     * Start media player
     */
    public final void start() {
        // With a manager set, the request is handed over and the player is not touched here;
        // startPlayer is the direct path.
        if (this.viewManager != null) {
            this.viewManager.requestStart(this);
        } else {
            startPlayer();
        }
    }

    public final void pause() {
        if (this.viewManager != null) {
            this.viewManager.requestPause(this);
        } else {
            pausePlayer();
        }
    }

    public final void stop() {
        if (this.viewManager != null) {
            // Both paths release rather than stop: the manager receives requestRelease, not
            // requestStop, and the fallback releasePlayer also removes the texture view.
            this.viewManager.requestRelease(this);
        } else {
            releasePlayer();
        }
    }

    /**
     * Seeks to the point you specified, unless no player is set or the point is within one second of the current position.
     */
    public final void seekTo(int msec) {
        if (this.player == null)
            return;

        // check difference between current position and seek point
        int diff = Math.abs(this.player.getCurrentPosition() - msec);
        // Example: at position 10,500, seekTo(11,200) gives a diff of 700 and is ignored, while
        // seekTo(12,000) gives 1,500 and seeks. Seeking backwards is measured the same way.
        if (diff < 1000)
            return;

        // perform seeking
        this.player.seekTo(msec);
    }

    public void setDataSource(String uri) {
        // The string is parsed with Uri.parse and no directory is given.
        prepareDataSource(Uri.parse(uri), null);
    }

    public void setDataSource(Uri uri) {
        prepareDataSource(uri, null);
    }

    /**
     * Sets data source uri
     */
    public final void prepareDataSource(Uri uri, String dir) {
        // The early return needs all of these: the same source, no error, not stopped, and an
        // existing texture view. In every other case the player is reset before the new view is
        // created. The old surface listener is deactivated first, so its destroy callback cannot
        // reset the player after the new source is set.
        PlayerDataSource newDataSource = new PlayerDataSource(uri, dir);

        // perform recovering player
        if (this.player == null || !this.player.isAvailable()) {
            // bind available player internally if it's not set
            StatefulMediaPlayer player = this.playerCreator.create(this.getContext(), Looper.getMainLooper());
            // A new player is created on the main looper when none is bound or the bound one is
            // not available. It skips the same-source check and always goes on to the rebuild
            // below.
            bindPlayer(player);

        } else if (!player.hasError && !player.isStopped() && newDataSource.equals(player.dataSource) && this.textureView != null) {
            // return if player has same data source
            return;
        }

        // release current texture view
        releaseTextureView(true);

        // init texture view
        initTextureView(null);

        // perform player setting data source
        player.setDataSource(newDataSource);
    }

    /**
     * Sets playback audio volume
     */
    public void setVolume(float volume) {
        this.volume = volume;
        // The value is also stored, so bindPlayer applies it to a player attached later.
        if (this.player != null) this.player.setVolume(volume);
    }

    /**
     * Sets scale type
     */
    public void setScaleType(ScaleType scaleType) {
        if (this.scaleType != scaleType) {
            this.scaleType = scaleType;
            // Only a real change calls requestLayout, which runs onMeasure again to resize the
            // texture view.
            this.requestLayout();
        }
    }

    /**
     * Sets transparency state
     */
    public void setOpaque(boolean opaque) {
        // Texture views created later take the stored value in initTextureView; the current one is
        // updated directly.
        this.opaque = opaque;
        if (this.textureView != null)
            this.textureView.setOpaque(opaque);
    }

    /**
     * Sets whether write cache exceptions are ignored
     */
    public void setEnableIgnoreWriteCacheException(boolean enable) {
        this.enableIgnoreWriteCacheException = enable;
        if (this.player != null)
            this.player.setUseCache(enable);
    }

    /**
     * Sets media filter
     */
    public void setMediaFilter(MediaFilter filter) {
        // return if it is same as current filter
        if (this.mediaFilter == filter) return;

        // set new filter
        this.mediaFilter = filter;

        // set media filter
        if (this.filterRenderer != null && this.mediaFilter != null) {
            // When a pipeline already exists and the new filter is non-null, swapping the filter
            // is enough. In every other case (adding the first filter, or clearing the filter)
            // restorePlayer rebuilds the view, which becomes filtered or direct according to
            // mediaFilter. Without a player nothing is rebuilt, and the filter takes effect at the
            // next initTextureView.
            this.filterRenderer.setFilter(this.mediaFilter);

        } else {
            // create new filter hierarchy
            restorePlayer();
        }
    }

    /**
     * Register a callback to be invoked when an error occurs during playback.
     */
    public void setOnErrorListener(MMPlayer.OnErrorListener listener) {
        // Stored only. InternalListener calls it after notifying the manager, and its return value
        // becomes the result reported back to the player.
        this.errorListener = listener;
    }

    /**
     * Register a callback to be invoked when the status of a network stream's buffer has changed.
     */
    public void setOnBufferingUpdateListener(MMPlayer.OnBufferingUpdateListener listener) {
        this.bufferingUpdateListener = listener;
    }

    /**
     * Register a callback to be invoked when the media source is ready for playback.
     */
    public void setOnPreparedListener(MMPlayer.OnPreparedListener listener) {
        this.preparedListener = listener;
    }

    /**
     * Register a callback to be invoked when the end of a media source has been reached during playback.
     */
    public void setOnCompletionListener(MMPlayer.OnCompletionListener listener) {
        this.completionListener = listener;
    }

    /**
     * Register a callback to be invoked when an informational event occurs during playback.
     */
    public void setOnInfoListener(MMPlayer.OnInfoListener listener) {
        this.infoListener = listener;
    }

    /**
     * Called by InternalListener after it has requested a new layout for the new size.
     */
    public void setOnVideoSizeChangedListener(MMPlayer.OnVideoSizeChangedListener listener) {
        this.videoSizeChangedListener = listener;
    }

    public void setOnSeekCompleteListener(MMPlayer.OnSeekCompleteListener listener) {
        this.seekCompleteListener = listener;
    }

    /**
     * Called after the manager's onStart.
     */
    public void setOnStartListener(StatefulMediaPlayer.OnStartListener listener) {
        this.startListener = listener;
    }

    public void setOnPauseListener(StatefulMediaPlayer.OnPauseListener listener) {
        this.pauseListener = listener;
    }

    public void setOnProgressListener(StatefulMediaPlayer.OnProgressListener listener) {
        this.progressListener = listener;
    }

    /**
     * Register a callback to be invoked when the position of a media source becomes a specified point.
     */
    public final void setPlayPositionListener(long[] positions, MMPlayer.OnPlayPositionListener listener) {
        this.playPositions = positions;
        // The interval is fixed at 1000. If a player is bound it is registered now; otherwise
        // bindPlayer registers the stored values later.
        this.positionInterval = 1000;
        this.playPositionListener = listener;
        if (this.player != null)
            this.player.setOnPlayPositionListener(this.playPositions, this.positionInterval, internalListener);
    }

    public void setOnHttpConnectionListener(MMPlayer.OnHttpConnectionListener listener) {
        this.httpConnectionListener = listener;
    }

    //#####################################################
    //	#### Common Getter API ####
    //#####################################################

    /**
     * @return the player
     */
    public StatefulMediaPlayer getPlayer() {
        return this.player;
    }

    public int getVideoWidth() {
        // Reads from the wrapped player object and gives 0 when no player is bound.
        return this.player != null ? this.player.player.getVideoWidth() : 0;
    }

    public int getVideoHeight() {
        return this.player != null ? this.player.player.getVideoHeight() : 0;
    }

    public int getDuration() {
        return this.player != null ? this.player.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return this.player != null ? this.player.getCurrentPosition() : 0;
    }

    public Uri getUri() {
        // Null when no player is bound or the player has no source yet.
        return this.player != null && this.player.dataSource != null ? this.player.dataSource.uri : null;
    }

    public final boolean isPrepared() {
        // Returns the player's playRequested flag, or false when no player is bound.
        return this.player != null ? this.player.playRequested : false;
    }

    public final boolean isPlaying() {
        if (this.player != null) {
            int state = this.player.stateHandler.getState();
            // True only for four specific codes from the player's state handler; any other state
            // gives false.
            return state == 4 || state == 5 || state == 7 || state == 6;

        } else {
            return false;
        }
    }

    //#####################################################
    //	#### UI API ####
    //#####################################################

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the texture view's layout params and offsets change here. The frame layout's own
        // size, and the child measured with those params, come from super.onMeasure at the end.
        if (this.player != null && this.textureView != null) {
            int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
            int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
            float videoWidth = this.player.player.getVideoWidth();
            float videoHeight = this.player.player.getVideoHeight();
            // Computed before the zero check below, so a zero height produces an infinite or NaN
            // ratio that is never used.
            float viewRatio = (float) width / (float) height;

            // While any size is unknown, the texture view is shrunk to a centered 1x1 pixel. When
            // the video size arrives, onVideoSizeChanged requests another layout.
            if (width == 0 || height == 0 || videoWidth == 0 || videoHeight == 0) {
                LayoutParams params = (FrameLayout.LayoutParams) textureView.getLayoutParams();
                params.gravity = Gravity.CENTER;
                this.textureView.offsetLeftAndRight(0);
                this.textureView.offsetTopAndBottom(0);
                params.width = 1;
                params.height = 1;

            } else {
                switch (this.scaleType) {
                    case FIT_XY: {
                        LayoutParams params = (FrameLayout.LayoutParams) textureView.getLayoutParams();
                        params.gravity = Gravity.CENTER;
                        this.textureView.offsetLeftAndRight(0);
                        this.textureView.offsetTopAndBottom(0);
                        params.width = LayoutParams.MATCH_PARENT;
                        params.height = LayoutParams.MATCH_PARENT;
                        break;
                    }
                    case CENTER_CROP: {
                        LayoutParams params = (FrameLayout.LayoutParams) textureView.getLayoutParams();
                        params.gravity = Gravity.CENTER;
                        float videoRatio = videoWidth / videoHeight;

                        // Example: a 1000x1000 view (ratio 1) and a 1920x1080 video (ratio 1.78)
                        // give scaledWidth 1777.8. That differs by far more than 5, so the width
                        // becomes 1778 and the offset is -(388.9 + 0.5) truncated to -389, which
                        // shifts the view left and shows its middle.
                        if (videoRatio > viewRatio) {
                            // fixed height, scaled only width with keeping aspect ratio
                            float scaledWidth = height * videoRatio;
                            // A mismatch of less than 5 px is treated as rounding, and the view
                            // simply fills.
                            if (Math.abs(width - scaledWidth) < 5) {
                                // fill all
                                params.width = LayoutParams.MATCH_PARENT;
                                params.height = LayoutParams.MATCH_PARENT;
                                this.textureView.offsetLeftAndRight(0);
                                this.textureView.offsetTopAndBottom(0);

                            } else {
                                // center crop with horizontal side
                                int offset = -(int) ((scaledWidth - width) * 0.5f + 0.5f);
                                this.textureView.offsetLeftAndRight(offset);
                                this.textureView.offsetTopAndBottom(0);

                                // change scaled video size
                                params.width = (int) (scaledWidth + 0.5f);
                                params.height = LayoutParams.MATCH_PARENT;
                            }

                        } else {
                            // fixed width, scaled only height with keeping aspect ratio
                            float scaledHeight = width / videoRatio;
                            // Example: a 1000x500 view (ratio 2) and a 1280x720 video (ratio 1.78)
                            // give scaledHeight 562.5. The height becomes 563 and the offset is
                            // -(31.25 + 0.5) truncated to -31.
                            if (Math.abs(height - scaledHeight) < 5) {
                                // fill all
                                params.width = LayoutParams.MATCH_PARENT;
                                params.height = LayoutParams.MATCH_PARENT;
                                this.textureView.offsetLeftAndRight(0);
                                this.textureView.offsetTopAndBottom(0);

                            } else {
                                // center crop with vertical side
                                this.textureView.offsetLeftAndRight(0);
                                int offset = -(int) ((scaledHeight - height) * 0.5f + 0.5f);
                                this.textureView.offsetTopAndBottom(offset);

                                // set scaled video size
                                params.width = LayoutParams.MATCH_PARENT;
                                params.height = (int) (scaledHeight + 0.5f);
                            }
                        }

                        break;
                    }
                    case CENTER_INSIDE: {
                        LayoutParams params = (FrameLayout.LayoutParams) textureView.getLayoutParams();
                        params.gravity = Gravity.CENTER;
                        float videoRatio = videoWidth / videoHeight;

                        this.textureView.offsetLeftAndRight(0);
                        this.textureView.offsetTopAndBottom(0);

                        // Example: a 1000x1000 view and a 1920x1080 video give 1.78 > 1, so the
                        // width fills and the height is int(562.5 + 0.5) = 563. Gravity centers
                        // it, leaving bars above and below.
                        if (videoRatio > viewRatio) {
                            // fixed width, scaled only height with keeping aspect ratio
                            params.width = LayoutParams.MATCH_PARENT;

                            float scaledHeight = width / videoRatio;
                            params.height = (int) (scaledHeight + 0.5f);
                            // This 5 px check compares the rounded size, while CENTER_CROP
                            // compares the unrounded float.
                            if (Math.abs(height - params.height) < 5)
                                params.height = LayoutParams.MATCH_PARENT;

                        } else {
                            // fixed height, scaled only width with keeping aspect ratio
                            float scaledWidth = height * videoRatio;
                            params.width = (int) (scaledWidth + 0.5f);
                            params.height = LayoutParams.MATCH_PARENT;
                            if (Math.abs(width - params.width) < 5)
                                params.width = LayoutParams.MATCH_PARENT;
                        }

                        break;
                    }
                }
            }
        }

        // Runs in every case, so the layout always measures itself and its child with whatever
        // params were set above.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setVideoViewManager(VideoViewManager manager) {
        this.viewManager = manager;
    }

    //#####################################################
    //	#### Internal Methods ####
    //#####################################################

    /**
     * Start player
     */
    final void startPlayer() {
        // startPlayer and pausePlayer are package-private, so other classes in this package, such
        // as a VideoViewManager implementation, can drive the player directly.
        if (this.player != null)
            this.player.play();
    }

    /**
     * Pause player
     */
    final void pausePlayer() {
        if (this.player != null)
            this.player.pause();
    }

    /**
     * Stop player
     */
    public final void stopPlayer() {
        // Stops the player but leaves the texture view in place, unlike releasePlayer.
        if (this.player != null) this.player.stop();
    }

    /**
     * Release media player
     */
    public final void releasePlayer() {
        // release views
        releaseTextureView(true);

        // release media player
        if (this.player != null)
            this.player.release(true);
    }

    /**
     * Initialize surface texture view
     */
    private void initTextureView(SurfaceTexture texture) {
        // Does nothing while a view already exists, so callers release the old view first. Each
        // new view gets a new listener, and the old listener is left deactivated.
        if (this.textureView == null) {
            // create new surface texture view
            this.textureView = new TextureView(this.getContext());
            this.textureView.setOpaque(this.opaque);

            // reuse the given surface texture if supported
            if (texture != null && MMConfig.isMediaCodecSupported())
                this.textureView.setSurfaceTexture(texture);

            // create filter renderer if filter is set
            if (this.mediaFilter != null) {
                // Filtered path: the TextureView's surface drives the EGL renderer, and the player
                // draws into the renderer's virtual surface, which InnerVirtualSurfaceListener
                // reports.
                this.filterRenderer = new SurfaceMediaFilterRenderer(new InternalMediaFilterInitializeListener());
                this.virtualSurfaceListener = new InnerVirtualSurfaceListener();
                this.filterRenderer.setVirtualSurfaceListener(this.virtualSurfaceListener);
                this.filterRenderer.setFilter(this.mediaFilter);

                // bind filter renderer SurfaceTexture listener
                this.textureView.setSurfaceTextureListener(new EGLRendererSurfaceTextureListener(this.filterRenderer));

            } else {
                // Direct path: the player draws straight into the TextureView's surface once
                // InnerSurfaceTextureListener receives it.
                this.filterRenderer = null;

                // bind surface texture listener
                this.textureView.setSurfaceTextureListener(new InnerSurfaceTextureListener());
            }

            // A TextureView's surface becomes available only after the view is attached to a
            // window, so the player gets its surface later, in the listener.
            this.addView(this.textureView);
        }
    }

    /**
     * Release surface texture view
     */
    private void releaseTextureView(boolean released) {
        // reset player state
        if (this.player != null && released)
            this.player.reset();

        // release view related matters
        if (this.textureView != null) {
            // reset player state
            if (released) {
                // check surface texture listener type
                TextureView.SurfaceTextureListener listener = this.textureView.getSurfaceTextureListener();
                // Deactivating before removal stops the old listener's destroy callback from
                // remembering the source and resetting the player after a new source is set. With
                // released false, as in detachPlayer, the listener stays active and the player is
                // not reset.
                if (listener instanceof InnerSurfaceTextureListener)
                    ((InnerSurfaceTextureListener) listener).deactivate();
                else if (this.virtualSurfaceListener != null)
                    this.virtualSurfaceListener.deactivate();
            }

            // remove texture view from parent
            this.removeView(this.textureView);
            this.textureView = null;
        }
    }

    private void bindPlayer(StatefulMediaPlayer player) {
        // Must run before any texture view exists for this player, because the surface-available
        // callbacks call methods on this.player directly.
        this.player = player;

        // set listeners into player
        this.player.startListener = this.internalListener;
        this.player.pauseListener = this.internalListener;
        this.player.progressListener = this.internalListener;
        this.player.preparedListener = this.internalListener;
        this.player.errorListener = this.internalListener;
        this.player.setOnBufferingUpdateListener(this.internalListener);
        this.player.setOnVideoSizeChangedListener(this.internalListener);
        this.player.setOnInfoListener(this.internalListener);
        this.player.completionListener = this.internalListener;
        this.player.setOnSeekCompleteListener(this.internalListener);
        // Uses whatever positions were stored earlier, which are null until
        // setPlayPositionListener is called.
        this.player.setOnPlayPositionListener(this.playPositions, this.positionInterval, this.internalListener);
        this.player.setOnHttpConnectionListener(this.internalListener);

        // apply variables that was not applied during not attaching player
        this.player.setVolume(this.volume);
        this.player.setUseCache(this.enableIgnoreWriteCacheException);

        // clear remembered data source
        this.dataSource = null;
    }

    /**
     * Restore player after changing media filter hierarchy
     */
    private void restorePlayer() {
        if (this.player != null) {
            // Position, play intent, and either the pending task or the resolved source are
            // captured first, because releaseTextureView(true) resets the player. They are then
            // replayed onto the rebuilt view.
            int position = this.player.getCurrentPosition();
            boolean playing = this.player.playRequested;
            StatefulMediaPlayer.GetDataSourceTask task = this.player.dataSourceTask;
            PlayerDataSource dataSource = player.dataSource;

            // detach previous media filter
            if (this.filterRenderer != null) {
                // The old virtual listener is deactivated so its destroy callback cannot remember
                // the source and reset the player during the rebuild. filterRenderer itself is
                // replaced by initTextureView.
                this.filterRenderer.setFilter(null);
                this.virtualSurfaceListener.deactivate();
            }

            // A pending source task is preferred over a resolved source, the same priority the
            // surface listeners use.
            if (task != null) {
                // release current texture view
                releaseTextureView(true);

                // init texture view
                initTextureView(null);

                // perform player setting data source task
                this.player.setDataSourceTask(task);

            } else {
                // release current texture view
                releaseTextureView(true);

                // init texture view
                initTextureView(null);

                // perform player setting data source
                this.player.setDataSource(dataSource);
            }

            // perform seeking
            this.player.seekTo(position);

            // perform start
            if (playing) this.player.play();
        }
    }

    /**
     * Each callback tells the manager first, where it has a matching method, and then the listener
     * set on the view. Because the view's fields are read at call time, listeners can be replaced
     * while a player stays bound.
     */
    class InternalListener implements MMPlayer.OnPlayPositionListener, MMPlayer.OnInfoListener, MMPlayer.OnBufferingUpdateListener,
            MMPlayer.OnSeekCompleteListener, MMPlayer.OnPreparedListener, MMPlayer.OnVideoSizeChangedListener,
            MMPlayer.OnCompletionListener, MMPlayer.OnErrorListener, MMPlayer.OnHttpConnectionListener,
            StatefulMediaPlayer.OnStartListener, StatefulMediaPlayer.OnPauseListener, StatefulMediaPlayer.OnProgressListener {

        @Override
        public final void onProgress(MMPlayer player) {
            // Progress is reported to the manager through its onPrepared method.
            if (LineVideoView.this.viewManager != null)
                LineVideoView.this.viewManager.onPrepared();

            if (LineVideoView.this.progressListener != null)
                LineVideoView.this.progressListener.onProgress(player);
        }

        @Override
        public final void onPrepared(MMPlayer player) {
            if (LineVideoView.this.viewManager != null) {
                VideoViewManager manager = LineVideoView.this.viewManager;
            }

            if (LineVideoView.this.preparedListener != null)
                LineVideoView.this.preparedListener.onPrepared(player);
        }

        @Override
        public final void onStart(MMPlayer player) {
            if (LineVideoView.this.viewManager != null)
                LineVideoView.this.viewManager.onStart();

            if (LineVideoView.this.startListener != null)
                LineVideoView.this.startListener.onStart(player);
        }

        @Override
        public final void onPause(MMPlayer player) {
            if (LineVideoView.this.viewManager != null)
                LineVideoView.this.viewManager.onPause();

            if (LineVideoView.this.pauseListener != null)
                LineVideoView.this.pauseListener.onPause(player);
        }

        @Override
        public final void onBufferingUpdate(MMPlayer player, int percent) {
            if (LineVideoView.this.bufferingUpdateListener != null)
                LineVideoView.this.bufferingUpdateListener.onBufferingUpdate(player, percent);
        }

        @Override
        public final boolean onError(MMPlayer player, Exception error) {
            // Only the view's error listener decides the result. The manager is told about the
            // error but cannot mark it handled, and the result is false when no listener is set.
            boolean handled = false;

            if (LineVideoView.this.viewManager != null)
                LineVideoView.this.viewManager.onError(error);

            if (LineVideoView.this.errorListener != null)
                handled = LineVideoView.this.errorListener.onError(player, error);

            return handled;
        }

        @Override
        public final void onVideoSizeChanged(MMPlayer player, int width, int height) {
            // Runs onMeasure again so the texture view is resized to the new video ratio.
            if (LineVideoView.this.player != null)
                LineVideoView.this.requestLayout();

            if (LineVideoView.this.videoSizeChangedListener != null)
                LineVideoView.this.videoSizeChangedListener.onVideoSizeChanged(player, width, height);
        }

        @Override
        public final void onCompletion(MMPlayer player) {
            // The manager receives this view, while the view's listener receives the player.
            if (LineVideoView.this.viewManager != null)
                LineVideoView.this.viewManager.onCompletion(LineVideoView.this);

            if (LineVideoView.this.completionListener != null)
                LineVideoView.this.completionListener.onCompletion(player);
        }

        @Override
        public final void onPlayPosition(MMPlayer player, long position) {
            if (LineVideoView.this.playPositionListener != null)
                LineVideoView.this.playPositionListener.onPlayPosition(player, position);
        }
    }

    /**
     * Used on the direct path. After deactivate, every callback returns early, so a replaced
     * view's surface cannot disturb the player bound to its successor.
     */
    class InnerSurfaceTextureListener implements TextureView.SurfaceTextureListener {
        boolean released = false;

        public final synchronized void deactivate() {
            this.released = true;
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // return if it is invalid listener
            if (released) return;

            // set surface texture on media player
            LineVideoView.this.player.setSurfaceTexture(surface);

            // perform recovering data source if player has different one
            if (LineVideoView.this.dataSource != null &&
                    (LineVideoView.this.player.hasError || LineVideoView.this.player.isStopped() || !LineVideoView.this.dataSource.equals(LineVideoView.this.player.dataSource))) {
                // recover data source by priority
                if (LineVideoView.this.player.dataSource != null || LineVideoView.this.player.dataSourceTask == null) {
                    // The remembered source is reapplied when the player errored, is stopped, or
                    // holds another source. It is skipped when a source task is pending and
                    // nothing is resolved yet, so the task is not overridden.
                    LineVideoView.this.player.setDataSource(LineVideoView.this.dataSource);
                }
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        }

        /**
         * Returning false tells the TextureView not to release the SurfaceTexture itself.
         */
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // return if it is invalid listener
            if (released) return false;

            if (LineVideoView.this.player != null) {
                // remember current player data source
                LineVideoView.this.dataSource = LineVideoView.this.player.dataSource;
                LineVideoView.this.player.reset();
            }

            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    }

    /**
     * Only errors are acted on: a renderer failure is wrapped in an Exception and passed to the
     * player's notifyError.
     */
    class InternalMediaFilterInitializeListener implements EGLRenderer.OnInitializeListener {
        @Override
        public final void onRendererCreated() {
        }

        @Override
        public final void onRendererStarted() {
        }

        @Override
        public final void onRendererReleased() {
        }

        @Override
        public final void onError(Throwable error) {
            // notify error to player
            if (LineVideoView.this.player != null)
                LineVideoView.this.player.notifyError(new Exception(error));
        }

    }

    /**
     * Filtered-path counterpart of InnerSurfaceTextureListener, with the same remember, reset and
     * restore logic. Here deactivate and the created and destroyed callbacks synchronize on the
     * listener, so deactivate waits for a running callback to finish.
     */
    class InnerVirtualSurfaceListener implements SurfaceMediaFilterRenderer.OnVirtualSurfaceListener {
        boolean released = false;

        public final synchronized void deactivate() {
            this.released = true;
        }

        @Override
        public final synchronized void onVirtualSurfaceCreated(SurfaceTexture surface) {
            // return if it is invalid listener
            if (released) return;

            // set surface texture on media player
            LineVideoView.this.player.setSurfaceTexture(surface);

            // perform recovering data source if player has different one
            if (LineVideoView.this.dataSource != null &&
                    (LineVideoView.this.player.hasError || LineVideoView.this.player.isStopped() || !LineVideoView.this.dataSource.equals(LineVideoView.this.player.dataSource))) {
                // recover data source by priority
                if (LineVideoView.this.player.dataSource != null || LineVideoView.this.player.dataSourceTask == null) {
                    // Same rule as on the direct path: a pending source task with no resolved
                    // source is not overridden.
                    LineVideoView.this.player.setDataSource(LineVideoView.this.dataSource);
                }
            }
        }

        @Override
        public final void onVirtualSurfaceChanged(SurfaceTexture surface) {
        }

        @Override
        public final synchronized boolean onVirtualSurfaceDestroyed() {
            // return if it is invalid listener
            if (released) return false;

            if (LineVideoView.this.player != null) {
                // remember current player data source
                LineVideoView.this.dataSource = LineVideoView.this.player.dataSource;
                LineVideoView.this.player.reset();
            }

            return false;
        }

    }

}
