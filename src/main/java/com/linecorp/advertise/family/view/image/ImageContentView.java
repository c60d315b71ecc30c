/*
 * Shows one of three child views, a loading indicator, a failure view or the ad image, inside an
 * inflated layout, and starts loading the ad image. Callers drive it through updateState: every
 * call first hides all three views, then reveals the one that matches the given state. Only
 * COMPLETE with non-null content and cache asks the BitmapCache for a drawable, and the outcome
 * comes back through ImageLoadListener. Clicks on the image are forwarded to the registered
 * ContentClickListener as IMAGE clicks.
 */
package com.linecorp.advertise.family.view.image;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.linecorp.advertise.family.R;
import com.linecorp.advertise.family.delivery.client.model.LineAdvertiseContent;
import com.linecorp.advertise.family.view.ImageLoadAdapter;
import com.linecorp.advertise.family.view.model.AdvertiseClickType;

import jp.quatenex.toybox.drawablefactory.BitmapCache;
import jp.quatenex.toybox.drawablefactory.DImageView;
import jp.quatenex.toybox.drawablefactory.FactoryDrawable;

public class ImageContentView extends LinearLayout implements View.OnClickListener {

    private Context context;

    private DImageView imageView;

    private View loadingView;

    private View failView;

    private ContentClickListener contentClickListener;

    /**
     * Receives the result of the image load that updateState starts in the COMPLETE state:
     * onLoadSuccess when the loader finishes, onLoadFailure when it fails.
     */
    public interface ImageLoadListener {
        void onLoadSuccess();

        void onLoadFailure();
    }

    public ImageContentView(Context context) {
        super(context);
        this.context = context;
        // Inflated with a null root, so the layout's own root parameters are ignored; the addView
        // call below supplies full width and wrap-content height instead.
        View root = LayoutInflater.from(this.context).inflate(R.layout.image_ad_content_layout, null);
        addView(root, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        this.loadingView = root.findViewById(R.id.image_ad_content_loading_view);
        this.imageView = (DImageView) root.findViewById(R.id.image_ad_content_view);
        this.imageView.setEnableCancelRequestOnRecycleView(false);
        // The image and the fail view share this object's onClick, which tells them apart by view
        // id.
        this.imageView.setOnClickListener(this);

        this.failView = root.findViewById(R.id.image_ad_content_fail_view);
        this.failView.setOnClickListener(this);
    }

    public void setOnContentViewClickListener(ContentClickListener clickListener) {
        this.contentClickListener = clickListener;
    }

    public final void updateState(ContentState state, LineAdvertiseContent adContent, BitmapCache imageLoader,
                                  final ImageLoadListener listener) {
        // Hiding everything first leaves exactly one child visible after the switch, whatever was
        // shown before.
        this.loadingView.setVisibility(View.GONE);
        this.failView.setVisibility(View.GONE);
        this.imageView.setVisibility(View.GONE);

        switch (state) {
            case DATA_LOADING:
                this.loadingView.setVisibility(View.VISIBLE);
                break;
            case DATA_LOADING_FAIL:
                this.failView.setVisibility(View.VISIBLE);
                break;
            case IMAGE_LOADING_FAIL:
                this.failView.setVisibility(View.VISIBLE);
                break;
            case COMPLETE:
                this.imageView.setVisibility(View.VISIBLE);
                // Without content or a cache the image view is shown but no load starts, so the
                // listener is never called.
                if (adContent == null || imageLoader == null) {
                    return;
                }
                // The URL is read through adContent.advertiseContent.image; a null anywhere in
                // that chain throws a NullPointerException here.
                FactoryDrawable drawable = imageLoader.createDrawable(context, adContent.advertiseContent.image.url, new ImageLoadAdapter() {
                    @Override
                    public void onFinished(final BitmapCache dImageLoader, boolean fromCache) {
                        if (listener != null) {
                            listener.onLoadSuccess();
                        }
                    }

                    @Override
                    public void onFailed(final BitmapCache dImageLoader, final FactoryDrawable factoryDrawable, final Exception e) {
                        super.onFailed(dImageLoader, factoryDrawable, e);

                        if (listener != null) {
                            listener.onLoadFailure();
                        }
                    }
                });

                // The drawable is attached at once, before loading ends; the success or failure
                // callback arrives later from the loader.
                this.imageView.setImageDrawable(drawable);
                break;
        }
    }

    public ImageView getImageView() {
        return imageView;
    }

    @Override
    public void onClick(View v) {
        // With no listener registered, every click is ignored.
        if (contentClickListener == null) {
            return;
        }
        // Only a click on the image view is forwarded, tagged IMAGE.
        if (v.getId() == R.id.image_ad_content_view) {
            this.contentClickListener.onContentClick(this, AdvertiseClickType.IMAGE);
        } else if (v.getId() == R.id.image_ad_content_fail_view) {

        }
    }
}
