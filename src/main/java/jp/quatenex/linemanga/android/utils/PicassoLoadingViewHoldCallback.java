/*
 * A Picasso load callback that puts views into a loading state when it is built and undoes it when
 * loading ends. A loadingView is made visible in the constructor and hidden on success. An
 * imageView gets the parsed backgroundColor as a placeholder, which turns transparent on success.
 * On error, the default thumbnail is set only when useDefaultThumbnail is true.
 */
package jp.quatenex.linemanga.android.utils;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Callback;

import jp.linebd.lbdmanga.R;

// ローディングビューの表示と非表示、サムネイル表示などの制御。
public class PicassoLoadingViewHoldCallback implements Callback {
    protected ImageView imageView;
    private View loadingView;
    private String backgroundColor;
    public boolean useDefaultThumbnail;

    /**
     * This form has no imageView, so only the loading view changes unless setImageView is called
     * later.
     */
    public PicassoLoadingViewHoldCallback(View loadingView) {
        this.loadingView = loadingView;
        showLoading();
    }

    public PicassoLoadingViewHoldCallback(ImageView imageView) {
        this.loadingView = null;
        this.imageView = imageView;
        showLoading();
    }

    public PicassoLoadingViewHoldCallback(String backgroundColor, ImageView imageView) {
        this.loadingView = null;
        this.backgroundColor = backgroundColor;
        this.imageView = imageView;
        showLoading();
    }

    /**
     * Same as the two-argument form, and also turns on the default thumbnail for onError.
     */
    public PicassoLoadingViewHoldCallback(String backgroundColor, ImageView imageView, byte b) {
        this.loadingView = null;
        this.backgroundColor = backgroundColor;
        this.imageView = imageView;
        this.useDefaultThumbnail = true;
        showLoading();
    }

    /**
     * Setting the view later does not apply backgroundColor. Call setBackgroundColor or
     * showLoading afterwards for that.
     */
    public final void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }

    public final void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
        if (this.imageView != null && !TextUtils.isEmpty(this.backgroundColor)) {
            // A color string that cannot be parsed is ignored, and the view keeps its current
            // background.
            try {
                this.imageView.setBackgroundColor(Color.parseColor(this.backgroundColor));
            } catch (Exception e) {
            }
        }
    }

    public final void showLoading() {
        if (loadingView != null) {
            try {
                loadingView.setVisibility(View.VISIBLE);
            } catch (final IllegalStateException e) {
            }
        }

        if (imageView != null && !TextUtils.isEmpty(backgroundColor)) {
            try {
                imageView.setBackgroundColor(Color.parseColor(backgroundColor));
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onError() {
        // loadingView is left visible here. Without useDefaultThumbnail, onError changes nothing.
        if (imageView != null && useDefaultThumbnail) {
            try {
                imageView.setImageResource(R.drawable.home_store_default_thumbnail1);
                imageView.setBackgroundColor(Color.parseColor("#00FFFFFF"));
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onSuccess() {
        if (loadingView != null) {
            try {
                loadingView.setVisibility(View.GONE);
            } catch (IllegalStateException e) {
            }
        }

        if (imageView != null) {
            try {
                imageView.requestLayout();
                // "#00FFFFFF" has zero alpha, so the placeholder color no longer shows behind the
                // loaded image.
                imageView.setBackgroundColor(Color.parseColor("#00FFFFFF"));
            } catch (Exception e) {
            }
        }
    }
}
