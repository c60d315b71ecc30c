// Stand-in for the Glossom ads library's ad view (com.glossomadslib, not served): the view that
// the Adfurikun SDK's native ad player shows for the SDK's own movie and end-card ads. It plays
// nothing: play() starts and, on the next pass of the main loop, finishes the movie in full.
package com.glossomadslib.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class GlossomAdView extends FrameLayout {

    public enum ClickedType {
        END_CARD,
        MOVIE_DISPLAY
    }

    public enum Error {
        NETWORK_ERROR
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private GlossomAdViewListener listener;

    public GlossomAdView(Context context, GlossomAdViewInfo info) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(info.width, info.height));
    }

    public void setAdViewListener(GlossomAdViewListener listener) {
        this.listener = listener;
    }

    public void play() {
        if (listener != null) {
            listener.onPrepared();
            listener.onStart();
            handler.post(() -> {
                if (listener != null) {
                    listener.onFinish(true);
                }
            });
        }
    }

    public void replay() {
        if (listener != null) {
            listener.onReplay();
        }
    }

    public void pause() {
        if (listener != null) {
            listener.onPause();
        }
    }

    public void pauseByOperation() {
        pause();
    }

    public void resume() {
        if (listener != null) {
            listener.onResume();
        }
    }

    public void changeAdSize(int width, int height) {
        setLayoutParams(new ViewGroup.LayoutParams(width, height));
    }

    public void destroy() {
        listener = null;
        handler.removeCallbacksAndMessages(null);
    }
}
