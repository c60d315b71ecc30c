/*
 * Plays a video path through a MediaPlayer drawn on the view's own surface texture. The path and
 * the surface can arrive in either order, and play starts only once both are set. A destroyed
 * texture releases the player and surface, and a new texture replays the same path.
 */
package jp.quatenex.linemanga.android.ui;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

/**
 * Plays a video file on a TextureView, so that it scrolls and fades with the views around it.
 */
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {
    private MediaPlayer player;
    private String path;
    private Surface surface;

    public TextureVideoView(Context context) {
        this(context, null);
    }

    public TextureVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextureVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSurfaceTextureListener(this);
    }

    /**
     * Starts the video as soon as the view has its surface.
     */
    public void setVideoPath(String path) {
        this.path = path;
        play();
    }

    /**
     * Any old player is released first, so two players never share the surface; start runs in the
     * prepared callback after prepareAsync, and a throwing setup step releases the half-built
     * player.
     */
    private void play() {
        if (path == null || surface == null) {
            return;
        }
        release();
        try {
            player = new MediaPlayer();
            player.setSurface(surface);
            player.setDataSource(path);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            player.prepareAsync();
        } catch (Exception e) {
            release();
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        play();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // The player goes before the surface it draws on; returning true lets TextureView release
        // the texture itself.
        release();
        surface.release();
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
