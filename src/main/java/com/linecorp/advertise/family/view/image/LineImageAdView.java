/*
 * Hosts an ImageContentView for one ad, loads its image, and reports load results, clicks and
 * visibility tracking events. Callers set the content with setAdContent, optionally set a result
 * listener, then call load. load marks the view LOADING, shows the loading view and posts a switch
 * to COMPLETE that starts the image load; release stops tracking and releases the image cache. The
 * image outcome, via imageLoadListener, sets state to SUCCESS or IMAGE_LOAD_FAILED and notifies
 * the result listener. On success it also installs ViewabilityTracker listeners that send
 * impression and viewable events, and the shared state field decides what a click does.
 */
package com.linecorp.advertise.family.view.image;

import android.content.Context;
import android.os.Handler;
import android.widget.RelativeLayout;

import com.linecorp.advertise.family.api.IAdvertiseEventListener;
import com.linecorp.advertise.family.api.OnAdResultListener;
import com.linecorp.advertise.family.api.ResultCode;
import com.linecorp.advertise.family.delivery.client.ClientHolder;
import com.linecorp.advertise.family.delivery.client.ClientRequest;
import com.linecorp.advertise.family.delivery.client.DeliveryClient;
import com.linecorp.advertise.family.delivery.client.model.LineAdvertiseContent;
import com.linecorp.advertise.family.delivery.client.support.AdvertiseClickHandler;
import com.linecorp.advertise.family.delivery.client.support.ViewabilityTracker;
import com.linecorp.advertise.family.delivery.model.AdTrackingType;
import com.linecorp.advertise.family.util.AdvertiseTracker;
import com.linecorp.advertise.family.view.model.AdvertiseClickType;
import com.linecorp.advertise.family.view.model.LoadState;

import java.util.List;

import jp.quatenex.toybox.drawablefactory.BitmapCache;

public class LineImageAdView extends RelativeLayout {

    LineAdvertiseContent adContent;
    /**
     * Client looked up by the ad's inventory key in setAdContent; load refuses to run without it,
     * and every tracking call receives it.
     */
    ClientRequest adLoader;

    /**
     * Drawable factory taken from ClientHolder in the constructor; release() releases it.
     */
    BitmapCache imageLoader;

    private ViewabilityTracker adPresenter;

    /**
     * Created with the constructing thread's Looper, so work posted by load runs on that thread in
     * a later message.
     */
    private Handler handler = new Handler();

    AdvertiseClickHandler adDelivery = DeliveryClient.getInstance().component.getSettings();

    ImageContentView contentView;
    /**
     * Null until the first load; click handling and image callbacks read and update it.
     */
    LoadState state;

    private OnAdResultListener resultListener;

    ContentClickListener contentClickListener = new ContentClickListener() {
        @Override
        public void onContentClick(ImageContentView contentView, AdvertiseClickType clickType) {
            // Clicks do nothing before any load, while loading, or after the ad data failed.
            if (adContent == null || state == null || state == LoadState.LOADING || state == LoadState.AD_LOAD_FAILED) {
                return;
            }
            // After an image failure a click retries: switching to COMPLETE starts a fresh image
            // load through the same listener.
            if (state == LoadState.IMAGE_LOAD_FAILED) {
                if (adContent != null) {
                    LineImageAdView.this.contentView.updateState(ContentState.COMPLETE, adContent, imageLoader, imageLoadListener);
                }
                return;
            }
            Context applicationContext = contentView.getContext();
            if (adContent != null) {
                // The click is tracked only when handleClick reports that it handled it.
                if (AdvertiseClickHandler.handleClick(applicationContext, clickType, adContent)) {
                    AdvertiseTracker.trackClick(adLoader, adContent, clickType, eventListener);
                }
            }
        }
    };

    /**
     * Passed to every AdvertiseTracker call; its onResult does nothing, so tracking outcomes do
     * not affect this view.
     */
    IAdvertiseEventListener eventListener = new IAdvertiseEventListener() {
        @Override
        public void onResult(ResultCode state, List<LineAdvertiseContent> result) {

        }
    };

    ImageContentView.ImageLoadListener imageLoadListener = new ImageContentView.ImageLoadListener() {
        @Override
        public void onLoadSuccess() {
            // If no content is present when the image arrives, the view falls back to the
            // data-failure display and state.
            if (adContent == null) {
                state = LoadState.AD_LOAD_FAILED;
                contentView.updateState(ContentState.DATA_LOADING_FAIL, null, null, null);
            } else {
                if (resultListener != null) {
                    resultListener.onSuccess();
                }

                state = LoadState.SUCCESS;

                // Viewability listeners are attached only after a successful image load, so no
                // impression is tracked for an ad whose image never appeared.
                adPresenter.setViewStateListener(new ViewabilityTracker.ViewStateListener() {
                    @Override
                    public void onImpression() {
                        AdvertiseTracker.trackImpression1px(adLoader, adContent, eventListener, 0);
                    }

                    @Override
                    public void onViewStateChanged() {
                        AdvertiseTracker.trackImpression100p(adLoader, adContent, eventListener);
                    }

                    @Override
                    public void onViewableExposure() {
                        AdvertiseTracker.trackViewable100p(adLoader, adContent, eventListener);

                        // Stop tracking once every impression and viewability event has been sent
                        if (adContent.isSent(AdTrackingType.IMPRESSION_1PX)
                                && adContent.isSent(AdTrackingType.IMPRESSION_100P)
                                && adContent.isSent(AdTrackingType.VIEWABLE)
                                && adContent.isSent(AdTrackingType.VIEWABLE_100P)) {

                            // Stopping ends further tracker callbacks once the content reports all
                            // four tracking types as sent.
                            adPresenter.stop();
                        }
                    }
                });

                adPresenter.setExposureListener(new ViewabilityTracker.ExposureListener() {
                    @Override
                    public void onExposed() {
                        AdvertiseTracker.trackViewable(adLoader, adContent, eventListener);
                    }
                }, 50);
            }
        }

        @Override
        public void onLoadFailure() {
            if (resultListener != null) {
                resultListener.onFailure();
            }
            // Recording IMAGE_LOAD_FAILED is what lets a later click retry the load.
            state = LoadState.IMAGE_LOAD_FAILED;
            contentView.updateState(ContentState.IMAGE_LOADING_FAIL, null, null, null);
        }
    };

    /**
     * Builds the centered content view and a ViewabilityTracker that watches this view but
     * measures exposure on the inner image view.
     */
    public LineImageAdView(Context context) {
        super(context);
        imageLoader = ClientHolder.getInstance().drawableFactory;
        this.contentView = new ImageContentView(getContext());
        this.contentView.setOnContentViewClickListener(contentClickListener);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        this.addView(contentView, params);
        this.adPresenter = new ViewabilityTracker(getContext(), this, handler);
        this.adPresenter.targetView = contentView.getImageView();
    }

    /**
     * Must be called before load; adContent is dereferenced here, so a null argument throws a
     * NullPointerException.
     */
    public void setAdContent(LineAdvertiseContent adContent) {
        this.adContent = adContent;
        this.adLoader = DeliveryClient.getInstance().getClient(this.adContent.inventoryKey);
    }

    public void setOnAdResultListener(OnAdResultListener listener) {
        this.resultListener = listener;
    }

    public final void load() {
        // Returns silently when content or client is missing, leaving state unchanged and calling
        // no listener.
        if (adContent == null || adLoader == null) {
            return;
        }

        // Tracking starts before the image loads, but its listeners are attached only on image
        // success.
        adPresenter.start();
        state = LoadState.LOADING;
        contentView.updateState(ContentState.DATA_LOADING, null, null, null);
        // Posting lets the loading view display first; run re-checks adContent, reporting failure
        // when it is null and otherwise starting the image load.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adContent == null) {
                    state = LoadState.AD_LOAD_FAILED;
                    contentView.updateState(ContentState.DATA_LOADING_FAIL, null, null, null);
                    if (resultListener != null) {
                        resultListener.onFailure();
                    }
                } else {
                    contentView.updateState(ContentState.COMPLETE, adContent, imageLoader, imageLoadListener);
                }
            }
        });
    }

    /**
     * Clears both tracker listeners after stopping so no further impression or exposure events are
     * sent, then releases the BitmapCache from ClientHolder.
     */
    public final void release() {
        adPresenter.stop();
        adPresenter.setViewStateListener(null);
        adPresenter.setExposureListener(null, 0);
        imageLoader.release();
    }
}
