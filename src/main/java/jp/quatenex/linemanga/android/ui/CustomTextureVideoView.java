/*
 * Extends the texture video view to remember the last path passed to setVideoPath, so callers can
 * read it back. It also adds a public prepared flag that only callers set through setIsPrepared.
 */
package jp.quatenex.linemanga.android.ui;

import android.content.Context;
import android.util.AttributeSet;

public class CustomTextureVideoView
    extends TextureVideoView
{
    String videoPath;
    public boolean prepared;
    public CustomTextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTextureVideoView(Context context) {
        super(context);
    }

    public CustomTextureVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setVideoPath(String videoPath) {
        // The path is stored after the superclass call, so getVideoPath returns only a path that
        // was passed on.
        super.setVideoPath(videoPath);
        this.videoPath = videoPath;
    }

    public void setIsPrepared(boolean isPrepared) {
        this.prepared = isPrepared;
    }

    public String getVideoPath() {
        return videoPath;
    }
}
