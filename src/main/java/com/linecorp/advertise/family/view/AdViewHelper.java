/*
 * Static helpers that wire up an ad's views: sizing a view to its width, loading the icon,
 * handling clicks, and showing the block panel and acting on its choice. Click and block handlers
 * get the per-inventory client from DeliveryClient to report clicks and to send ADMUTE or ADVMUTE
 * tracking events. The static fields are read from DeliveryClient and ClientHolder when the class
 * loads, so the SDK must be set up before any helper is called.
 */
package com.linecorp.advertise.family.view;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.linecorp.advertise.family.api.BlockListener;
import com.linecorp.advertise.family.api.IAdvertiseEventListener;
import com.linecorp.advertise.family.api.ResultCode;
import com.linecorp.advertise.family.delivery.client.ClientHolder;
import com.linecorp.advertise.family.delivery.client.ClientRequest;
import com.linecorp.advertise.family.delivery.client.DeliveryClient;
import com.linecorp.advertise.family.delivery.client.model.LineAdvertiseContent;
import com.linecorp.advertise.family.delivery.client.support.AdvertiseClickHandler;
import com.linecorp.advertise.family.delivery.client.support.ShapedBitmapDrawable;
import com.linecorp.advertise.family.delivery.model.AdTrackingType;
import com.linecorp.advertise.family.view.block.AdBlockListener;
import com.linecorp.advertise.family.view.block.LineAdBlockView;
import com.linecorp.advertise.family.view.model.AdvertiseClickType;

import java.util.List;

import jp.quatenex.toybox.drawablefactory.BitmapCache;
import jp.quatenex.toybox.drawablefactory.FactoryDrawable;

/**
 * 広告ViewをSetする際の画像読み込みやクリック、ブロックなど共通の処理をまとめたクラス。
 */
public class AdViewHelper {
    /**
     * A null DeliveryClient component makes this throw during class initialization, and every
     * later use of the class then fails as well.
     */
    private static AdvertiseClickHandler sdkLogger = DeliveryClient.getInstance().component.getSettings();
    private static BitmapCache imageLoader = ClientHolder.getInstance().drawableFactory;

    public static void resizeView(Context context, View view, int resizeWidth, int resizeHeight, int parentWidthOrZero) {
        int actualParentWidth = parentWidthOrZero;
        // Width comes from the caller's positive width first, then the view's current width, then
        // the screen width in pixels.
        if (parentWidthOrZero <= 0) {
            if (view.getWidth() > 0) {
                actualParentWidth = view.getWidth();
            } else {
                /** 親レイアウトのwidthがなければ端末のwidthを使う */
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                actualParentWidth = metrics.widthPixels;
            }
        }

        // Keeps the resizeWidth to resizeHeight aspect ratio: for a 1080-pixel parent and 600x300,
        // the ratio is 1.8 and the height becomes 540. resizeWidth must not be zero.
        float ratio = (float)actualParentWidth / resizeWidth;
        view.getLayoutParams().height = (int) (resizeHeight * ratio);
    }

    public static void loadIcon(final ImageView imageView, LineAdvertiseContent lineContent) {
        // With no icon URL, the ImageView keeps its current drawable and visibility.
        if (lineContent.advertiseContent.icon.url == null) {
            return;
        }
        imageView.setImageDrawable(
                imageLoader.createDrawable(imageView.getContext(), lineContent.advertiseContent.icon.url, ShapedBitmapDrawable.CornerMode.FILL, new ImageLoadAdapter() {
                    @Override
                    public void onFinished(BitmapCache bitmap, boolean success) {
                        // Made visible whatever the success flag says; only onFailed hides it.
                        imageView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onFailed(BitmapCache bitmapCache, FactoryDrawable factoryDrawable, Exception exception) {
                        super.onFailed(bitmapCache, factoryDrawable, exception);
                        imageView.setVisibility(View.GONE);
                    }
                }));
    }

    // ViewにクリックHandlerを設定して、クリックイベントの処理をする。
    public static void setClickHandler(final View view, final LineAdvertiseContent content, final AdvertiseClickType clickType) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isClickTypeEnabled returns the element's unclickable flag, so true here means
                // the click is ignored.
                if (isClickTypeEnabled(clickType, content)) {
                    return;
                }
                // The click is reported to the content's client only when the settings object's
                // handleClick returns true, and the report result is discarded.
                if (sdkLogger.handleClick(v.getContext(), clickType, content)) {
                    DeliveryClient.getInstance().getClient(content.inventoryKey).reportClick(content, clickType, new IAdvertiseEventListener() {
                        @Override
                        public void onResult(ResultCode resultCode, List<LineAdvertiseContent> contents) {
                        }
                    });
                }
            }
        });
    }

    // ブロック判定
    public static void bindBlockView(final View adLayout, LineAdBlockView blockView, final LineAdvertiseContent content, final LineAdView adView, BlockListener blockListener) {
        // Without a block view, no listener is bound and the ad cannot be blocked through it.
        if (blockView == null) {
            return;
        }

        // The client is looked up once at bind time by the content's inventoryKey and is reused by
        // the listener.
        final ClientRequest client = DeliveryClient.getInstance().getClient(content.inventoryKey);
        blockView.setLineAdBlockListener(new AdBlockListener() {
            @Override
            public void onBlockChanged(boolean hideAccount) {
                // Both branches refresh every delivery, send a mute event, and hide and pause the
                // ad. They differ only in sending ADVMUTE for the whole account versus ADMUTE for
                // this one ad.
                if (hideAccount) {
                    // アカウント単位で非表示
                    client.delivery.getDeliveryManager().refreshAll();
                    client.dispatch(content, AdTrackingType.ADVMUTE, null, null, null, 0, emptyListener);
                    adLayout.setVisibility(View.GONE);
                    adView.pause();
                } else {
                    // 個別の広告を非表示（表示されなくなる）
                    client.delivery.getDeliveryManager().refreshAll();
                    client.dispatch(content, AdTrackingType.ADMUTE, null, null, null, 0, emptyListener);
                    adLayout.setVisibility(View.GONE);
                    adView.pause();
                }
            }
        });
    }

    public static void showBlockOnClick(View adBlockButton, final LineAdBlockView blockView) {
        if (blockView == null) {
            return;
        }
        // Only reveals the panel; the panel's own buttons decide whether anything is blocked.
        adBlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                blockView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Shared no-op callback for tracking dispatches whose result is not needed. As a static field,
     * it is set during class initialization, before any helper method runs.
     */
    private static IAdvertiseEventListener emptyListener = new IAdvertiseEventListener() {
        @Override
        public void onResult(ResultCode resultCode, List<LineAdvertiseContent> contents) {
        }
    };

    // クリック可能なコンポーネント判定
    public static boolean isClickTypeEnabled(AdvertiseClickType clickType, LineAdvertiseContent content) {
        // Maps each click type to the unclickable flag of its matching element. Any other type gives
        // false.
        switch (clickType) {
            case TITLE:
                return content.advertiseContent.title.unclickable;
            case DESCRIPTION:
                return content.advertiseContent.description.unclickable;
            case IMAGE:
                return content.advertiseContent.image.unclickable;
            case VIDEO:
                return content.advertiseContent.video.unclickable;
            case THUMBNAIL:
                return content.advertiseContent.thumbnail.unclickable;
            case ICON:
                return content.advertiseContent.icon.unclickable;
            case ADVERTISER:
                return content.advertiseContent.advertiser.unclickable;
            case BUTTON:
                return content.advertiseContent.button.unclickable;
            default:
                return false;
        }
    }
}
