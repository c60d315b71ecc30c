/*
 * Fills an ad container's child views from one ad and keeps a list of the LineAdViews it has
 * bound. The owner can then resume, pause or release video on all of them together from its
 * lifecycle. bindAdView adds to that list and unregisterAdView removes from it.
 */
package jp.quatenex.linemanga.android.utils;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.linecorp.advertise.family.api.BlockListener;
import com.linecorp.advertise.family.delivery.client.model.LineAdvertiseContent;
import com.linecorp.advertise.family.view.AdViewHelper;
import com.linecorp.advertise.family.view.LineAdView;
import com.linecorp.advertise.family.view.block.LineAdBlockView;
import com.linecorp.advertise.family.view.model.AdvertiseClickType;

import java.util.ArrayList;

import jp.quatenex.linemanga.android.R;
import jp.quatenex.linemanga.android.ui.BigAdView;

public class LineAdvertiseHelper {

    /**
     * Holds each media view at most once; entries stay until unregisterAdView removes them.
     */
    private ArrayList<LineAdView> adViews = new ArrayList<LineAdView>();

    public final void resumeAds() {
        for (LineAdView adView : adViews) {
            adView.resume();
        }
    }

    public final void pauseAds() {
        for (LineAdView adView : adViews) {
            adView.pause();
        }
    }

    public final void destroyAds() {
        for (LineAdView adView : adViews) {
            adView.releaseVideo();
        }
    }

    /**
     * Each child is looked up by id and bound only if the layout has it, so one method serves
     * layouts with different parts. Each part gets a click handler tagged with its own
     * AdvertiseClickType. If a NoSuchMethodError stops the binding, parts already filled keep
     * their content.
     */
    public final void bindAdView(View adContainerView,
            LineAdvertiseContent ad, BlockListener listener) {
        try {
            if (adContainerView != null) {
                adContainerView.setVisibility(View.VISIBLE);
            }

            ImageView icon = (ImageView) adContainerView.findViewById(R.id.icon);// icon imageview
            if (icon != null) {
                AdViewHelper.loadIcon(icon, ad);
                AdViewHelper.setClickHandler(icon, ad, AdvertiseClickType.ICON);
            }

            TextView title = (TextView) adContainerView.findViewById(R.id.title);// text title textview
            if (title != null) {
                title.setText(ad.advertiseContent.title.text);
                AdViewHelper.setClickHandler(title, ad, AdvertiseClickType.TITLE);
            }

            TextView advertiser = (TextView) adContainerView.findViewById(R.id.advertiser);// text advertiser textview
            // The advertiser is set only when the ad carries advertiser text. In a BigAdView, that
            // case also reveals the sponsored label.
            if (advertiser != null && ad.advertiseContent.advertiser.text != null) {
                if (adContainerView instanceof BigAdView) {
                    TextView description = (TextView) adContainerView.findViewById(R.id.sponsored); // sponsored textview
                    if (description != null) {
                        description.setVisibility(View.VISIBLE);
                    }
                }
                advertiser.setText(ad.advertiseContent.advertiser.text);
                AdViewHelper.setClickHandler(advertiser, ad, AdvertiseClickType.ADVERTISER);
            }

            // media view
            LineAdView adView = (LineAdView) adContainerView.findViewById(R.id.lineAdView);
            if (adView != null) {
                // The media view is resumed right after getting its content. The contains check
                // keeps a rebound view from being added twice.
                adView.setAdContent(ad);
                adView.resume();
                if (!adViews.contains(adView)) {
                    adViews.add(adView);
                }
            }

            TextView description = (TextView) adContainerView.findViewById(R.id.description); // description textview
            if (description != null) {
                description.setText(ad.advertiseContent.description.text);
                AdViewHelper.setClickHandler(description, ad, AdvertiseClickType.DESCRIPTION);
            }

            Button button = (Button) adContainerView.findViewById(R.id.button);// button textview
            if (button != null) {
                button.setText(ad.advertiseContent.button.text);
                AdViewHelper.setClickHandler(button, ad, AdvertiseClickType.BUTTON);
            }

            LineAdBlockView adBlockView = (LineAdBlockView) adContainerView.findViewById(R.id.adblock);
            if (adBlockView != null) {
                // adView is null here when the layout has no media view.
                AdViewHelper.bindBlockView(adContainerView, adBlockView, ad, adView, listener);

                final View adBlockBtn = adContainerView.findViewById(R.id.adBlockBtn);
                if (adBlockBtn != null) {
                    AdViewHelper.showBlockOnClick(adBlockBtn, adBlockView);
                }
            }
        } catch (NoSuchMethodError e) {
            // NoSuchMethodErrorの場合は表示をスキップする
            return;
        }
    }

    /**
     * Call this when a container is discarded so lifecycle calls stop reaching its media view. A
     * layout without a media view leaves the list unchanged.
     */
    public final void unregisterAdView(View adContainerView) {
        if (adContainerView == null) {
            return;
        }

        LineAdView adView = (LineAdView) adContainerView.findViewById(R.id.lineAdView);
        if (adViews.contains(adView)) {
            adViews.remove(adView);
        }
    }
}
