/*
 * Turns a click on one part of an ad into an ACTION_VIEW activity launch. handleClick picks the
 * link for the clicked part and hands it to openAdvertiseTarget, which builds the intent with
 * createViewIntent and launches it through startIntent. If the launch fails and the click URL is
 * not an http or https URL, the link's fallbackUrl is tried once. Every method is static and keeps
 * no state, and the boolean result tells the caller whether an activity was started.
 */
package com.linecorp.advertise.family.delivery.client.support;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.linecorp.advertise.family.api.IAdvertiseUrlExecuter;
import com.linecorp.advertise.family.delivery.client.model.LineAdvertiseContent;
import com.linecorp.advertise.family.delivery.model.LinkInfo;
import com.linecorp.advertise.family.view.model.AdvertiseClickType;

public class AdvertiseClickHandler {
    
    IAdvertiseUrlExecuter urlExecuter = null;

    /**
     * Picks the link of the clicked part. A link that is absent or lacks clickUrl is replaced by the
     * content-level link.
     */
    public static boolean handleClick(Context context, AdvertiseClickType clickType,
            LineAdvertiseContent content) {
        // Each case reads its part from content.advertiseContent, so the part for the given
        // clickType must be non-null. clickType itself must be non-null, because a switch on a
        // null enum throws.
        LinkInfo linkInfo = null;
        switch (clickType) {
        case TITLE:
            linkInfo = content.advertiseContent.title.link;
            break;
        case DESCRIPTION:
            linkInfo = content.advertiseContent.description.link;
            break;
        case IMAGE:
            linkInfo = content.advertiseContent.image.link;
            break;
        case VIDEO:
            // For video, a direct video url wins over the video's link: it is wrapped in a fresh
            // LinkInfo whose clickUrl is the only field set here.
            if (content.advertiseContent.video.url != null) {
                linkInfo = new LinkInfo();
                linkInfo.clickUrl = content.advertiseContent.video.url;
            } else {
                linkInfo = content.advertiseContent.video.link;
            }
            break;
        case ICON:
            linkInfo = content.advertiseContent.icon.link;
            break;
        case THUMBNAIL:
            linkInfo = content.advertiseContent.thumbnail.link;
            break;
        case ADVERTISER:
            linkInfo = content.advertiseContent.advertiser.link;
            break;
        case BUTTON:
            linkInfo = content.advertiseContent.button.link;
            break;
        // Any other click type leaves linkInfo null, so the content-level link below is used.
        default:
            break;
        }

        if (linkInfo == null || linkInfo.clickUrl == null) {
            linkInfo = content.advertiseContent.link;
        }

        return openAdvertiseTarget(context, linkInfo);
    }

    /**
     * Returns false without launching when there is no link or no clickUrl. An empty clickUrl
     * passes this check, but createViewIntent then returns null, so the first launch reports
     * false.
     */
    private static boolean openAdvertiseTarget(Context context, LinkInfo linkInfo) {
        if (linkInfo == null || linkInfo.clickUrl == null) {
            return false;
        }
        boolean success = startIntent(context, createViewIntent(linkInfo.clickUrl));

        String protocol = linkInfo.clickUrl.split(":")[0];
        if (!success) {
            if (!(protocol.equals("http") || protocol.equals("https"))) {
                try {
                    // Any exception from the fallback attempt is swallowed and leaves success
                    // false.
                    success = startIntent(context, createViewIntent(linkInfo.fallbackUrl));
                } catch (Exception e) {
                }
            }
        }
        return success;
    }

    /**
     * Returns true only when startActivity returned normally. A null intent or an
     * ActivityNotFoundException gives false, and any other exception propagates to the caller.
     */
    private static boolean startIntent(Context context, Intent intent) {
        boolean success = false;
        if (intent != null) {
            try {
                context.startActivity(intent);
                success = true;
            } catch (ActivityNotFoundException e) {
            }
        }
        return success;
    }

    /**
     * A null or empty URL yields no intent. FLAG_ACTIVITY_NEW_TASK lets startActivity work from a
     * non-Activity Context, such as the application context.
     */
    private static Intent createViewIntent(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
