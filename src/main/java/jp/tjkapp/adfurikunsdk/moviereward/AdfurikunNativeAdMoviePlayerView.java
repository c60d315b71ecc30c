/*
 * A FrameLayout that plays one loaded native ad at the size held in the shared view holder.
 * prepare picks one of two back ends. If the ad info has a movie or end-card URL, it builds a
 * GlossomAdView whose listener turns its events into notifications on the ad info; otherwise it
 * sizes the ad info's worker. Playback, pausing, showing, hiding and resizing then go to whichever
 * back end exists, and the GlossomAdView comes first when it is present. destroy clears both back
 * ends and the per-ad state, and prepare calls it first, so the view holds one ad's content at a
 * time.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.glossomadslib.adview.GlossomAdView;
import com.glossomadslib.adview.GlossomAdViewInfo;
import com.glossomadslib.adview.GlossomAdViewListener;
import com.glossomadslib.util.VeltaNexUtils;

import java.util.Map;

class AdfurikunNativeAdMoviePlayerView extends FrameLayout {

    private String appId;
    private Context context;
    /**
     * Read only by applyLayoutParams, so a change takes effect at the next prepare or
     * changeAdSize.
     */
    protected boolean autoCenter = true;
    /**
     * Once a skip or replay has happened, start and finish are no longer reported for this ad;
     * destroy resets the flag.
     */
    boolean skipOrReplayed = false;

    AdfurikunMovieNativeAdInfo adInfo;
    private GlossomAdView glossomAdView;
    /**
     * Created lazily in prepare; because destroy, which prepare calls first, sets it to null, each
     * prepare builds a new listener.
     */
    private GlossomAdViewListener adViewListener;
    private AdfurikunViewHolder viewHolder;
    private NativeAdWorker worker;

    public AdfurikunNativeAdMoviePlayerView(Context context, String appId, AdfurikunViewHolder viewHolder) {

        super(context);
        this.context = context;
        this.appId = appId;
        this.viewHolder = viewHolder;
        // At construction there is no parent yet, so plain ViewGroup layout parameters sized from
        // the holder are applied.
        applyLayoutParams();
        this.setBackgroundColor(Color.BLACK);
    }

    public void prepare(AdfurikunMovieNativeAdInfo adInfo) {

        // Earlier content is torn down before the new ad is set up.
        destroy();
        applyLayoutParams();
        this.adInfo = adInfo;
        // The worker is kept even on the GlossomAdView path, so play still gives it dynamic data
        // and changeAdSize still tells it the new size.
        this.worker = adInfo.worker;

        // A non-empty movie URL or end-card URL is enough to choose the GlossomAdView path.
        if (VeltaNexUtils.isNotEmpty(this.adInfo.movieUrl)
                || VeltaNexUtils.isNotEmpty(this.adInfo.endCardUrl)) {
            GlossomAdViewInfo glossomAdViewInfo = new GlossomAdViewInfo();
            glossomAdViewInfo.adType = GlossomAdViewInfo.AdType.NATIVE_AD;
            if (VeltaNexUtils.isNotEmpty(this.adInfo.movieUrl)) {
                glossomAdViewInfo.movieUrl = this.adInfo.movieUrl;
                glossomAdViewInfo.hasMovie = true;
            } else {
                // When there is only an end card, the view is told there is no movie.
                glossomAdViewInfo.noMovie = true;
            }
            if (VeltaNexUtils.isNotEmpty(this.adInfo.endCardUrl)) {
                glossomAdViewInfo.endCardUrl = this.adInfo.endCardUrl;
            }
            glossomAdViewInfo.width = this.viewHolder.getWidth();
            glossomAdViewInfo.height = this.viewHolder.getHeight();
            this.glossomAdView = new GlossomAdView(this.context, glossomAdViewInfo);
            this.glossomAdView.setAdViewListener(adViewListener == null ? adViewListener = new GlossomAdViewListener() {

                @Override
                public void onPrepared() {

                    // nothing
                }

                @Override
                public void onStart() {
                    // Start is reported only before any skip or replay, and only while ad info
                    // exists.
                    if (!skipOrReplayed && adInfo != null) {
                        adInfo.notifyStart();
                    }
                }

                @Override
                public void onSkip() {
                    skipOrReplayed = true;
                }

                @Override
                public void onPause() {

                    // nothing
                }

                @Override
                public void onResume() {

                    // nothing
                }

                @Override
                public void onChangedPlayTime(int msec, int totalMsec) {

                    // nothing
                }

                @Override
                public void onFinish(boolean isComplete) {
                    if (!skipOrReplayed && adInfo != null) {
                        adInfo.notifyFinish(isComplete);
                    }
                }

                @Override
                public void onReplay() {
                    skipOrReplayed = true;
                }

                @Override
                public void onClose(boolean isRewardSuccess) {

                    // nothing
                }

                @Override
                public void onFailure(GlossomAdView.Error errorCode, String message) {

                    // A network error is mapped to NO_NETWORK, and every other error code to
                    // PLAYER_ITEM_PLAY_FAILURE.
                    AdfurikunMovieError error;
                    if (GlossomAdView.Error.NETWORK_ERROR == errorCode) {
                        error = new AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.NO_NETWORK);
                    } else {
                        error = new AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE);
                    }
                    notifyError(error);
                }

                @Override
                public void onClicked(GlossomAdView.ClickedType clickedType) {

                    // Only clicks on the end card or the movie display count as ad clicks.
                    if (GlossomAdView.ClickedType.END_CARD == clickedType
                            || GlossomAdView.ClickedType.MOVIE_DISPLAY == clickedType) {
                        adInfo.notifyClick();
                    }
                }

                @Override
                public void onSoundChange(boolean isSound) {

                    // nothing
                }
            }
                    : adViewListener);
            this.addView(this.glossomAdView);
        } else {
            // Without either URL, only the worker is sized here; its view is added later, in play.
            if (this.worker != null) {
                this.worker.setup(this.viewHolder.getWidth(), this.viewHolder.getHeight());
            }
        }
    }

    public void play(Map<String, String> dynamicData) {

        // Dynamic data reaches the worker before either back end starts.
        if (this.worker != null) {
            this.worker.setDynamicData(dynamicData);
        }
        if (hasGlossomAdView()) {
            this.glossomAdView.play();
        } else if (hasWorker()) {
            View view = this.worker.getAdView();
            // The worker's view is added only once; later plays reuse it where it is.
            if (view.getParent() == null) {
                this.addView(view);
            }
            this.worker.play();
        }
    }

    public void replay() {

        if (hasGlossomAdView()) {
            this.glossomAdView.replay();
        } else {
            hasWorker();
        }
    }

    public void pause() {

        if (hasGlossomAdView()) {
            this.glossomAdView.pause();
        } else if (hasWorker()) {
            this.worker.pausePlayback();
        }
    }

    public void pauseByOperation() {

        // Only the GlossomAdView supports a pause by user operation; the worker path ignores it.
        if (hasGlossomAdView()) {
            this.glossomAdView.pauseByOperation();
        }
    }

    public void resume() {

        if (hasGlossomAdView()) {
            this.glossomAdView.resume();
        } else if (hasWorker()) {
            this.worker.resume();
        }
    }

    public void show() {

        // On the GlossomAdView path, show also resumes playback; on the worker path it only
        // changes visibility.
        if (hasGlossomAdView()) {
            this.glossomAdView.resume();
        } else if (hasWorker()) {
            this.worker.getAdView().setVisibility(VISIBLE);
        }
        this.setVisibility(AdfurikunNativeAdMoviePlayerView.VISIBLE);
    }

    public void hide() {

        if (hasGlossomAdView()) {
            this.glossomAdView.pause();
        } else if (hasWorker()) {
            this.worker.getAdView().setVisibility(INVISIBLE);
        }
        this.setVisibility(AdfurikunNativeAdMoviePlayerView.INVISIBLE);
    }

    public void changeAdSize(int width, int height) {

        // Zero or negative sizes are ignored completely, and the holder is left unchanged.
        if (width <= 0 || height <= 0) {
            return;
        }
        this.viewHolder.setWidth(width);
        this.viewHolder.setHeight(height);
        applyLayoutParams();

        // The worker is told the new size on both paths, and then the active back end is resized.
        if (this.worker != null) {
            this.worker.setAdSize(width, height);
        }

        if (hasGlossomAdView()) {
            this.glossomAdView.changeAdSize(width, height);
        } else if (hasWorker()) {
            this.worker.changeAdSize(width, height);
        }
    }

    public void setAdfurikunNativeAdVideoListener(AdfurikunNativeAdVideoListener listener) {

        if (this.worker != null) {
            this.worker.videoListener = listener;
        }
    }

    /**
     * Errors are passed on only while ad info is set; after destroy they are dropped.
     */
    protected final void notifyError(AdfurikunMovieError error) {

        if (this.adInfo != null) {
            this.adInfo.notifyFailure(error);
        }
    }

    private boolean hasGlossomAdView() {

        return this.glossomAdView != null;
    }

    private boolean hasWorker() {

        // A worker counts only when it has produced a view.
        return this.worker != null && this.worker.getAdView() != null;
    }

    private void applyLayoutParams() {

        // The layout parameter type matches the parent so that centering works. Inside the
        // overlay's FrameLayout container, for example, the view gets FrameLayout parameters with
        // CENTER gravity. With no parent, or another parent type, plain parameters sized from the
        // holder are used.
        if (this.viewHolder != null) {
            if (getParent() != null) {
                ViewGroup parent = (ViewGroup) getParent();
                if (parent instanceof FrameLayout) {
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(this.viewHolder.getWidth(), this.viewHolder.getHeight());
                    if (this.autoCenter) {
                        params.gravity = Gravity.CENTER;
                    }
                    setLayoutParams(params);
                    return;
                }
                if (parent instanceof RelativeLayout) {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.viewHolder.getWidth(), this.viewHolder.getHeight());
                    if (this.autoCenter) {
                        params.addRule(RelativeLayout.CENTER_IN_PARENT);
                    }
                    setLayoutParams(params);
                    return;
                }
                if (parent instanceof LinearLayout) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(this.viewHolder.getWidth(), this.viewHolder.getHeight());
                    if (this.autoCenter) {
                        params.gravity = Gravity.CENTER;
                    }
                    setLayoutParams(params);
                    return;
                }
            }
            setLayoutParams(new ViewGroup.LayoutParams(this.viewHolder.getWidth(), this.viewHolder.getHeight()));
        }
    }

    /**
     * The GlossomAdView is destroyed first, then all children, including the worker's view, are
     * removed, and then the worker is destroyed and the per-ad fields reset. A repeated call still
     * removes children and resets the fields.
     */
    public void destroy() {

        if (hasGlossomAdView()) {
            this.glossomAdView.destroy();
            this.glossomAdView = null;
        }
        this.removeAllViews();
        if (this.worker != null) {
            this.worker.destroy();
            this.worker = null;
        }
        this.adInfo = null;
        this.adViewListener = null;
        this.skipOrReplayed = false;
    }
}
