// Stand-in for the AMoAd SDK (com.amoad, not served): the interstitial video that the movie
// reward's AMoAd worker (AdnetworkWorker_6010) loads and shows. It plays no video: a load with an
// ad space id (sid) has an ad, and showing it runs shown, start, complete and dismissed in turn.
package com.amoad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class AMoAdInterstitialVideo {

    public interface Listener {
        void onLoad(AMoAdInterstitialVideo ad, AdResult result);

        void onStart(AMoAdInterstitialVideo ad);

        void onComplete(AMoAdInterstitialVideo ad);

        void onFailed(AMoAdInterstitialVideo ad);

        void onShown(AMoAdInterstitialVideo ad);

        void onDismissed(AMoAdInterstitialVideo ad);

        void onClick(AMoAdInterstitialVideo ad);
    }

    private static final Map<String, AMoAdInterstitialVideo> instances = new HashMap<>();

    private final String sid;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;
    private boolean loaded;
    private boolean showing;

    private AMoAdInterstitialVideo(String sid) {
        this.sid = sid;
    }

    /** One instance per ad space and tag. */
    public static synchronized AMoAdInterstitialVideo sharedInstance(Context context, String sid, String tag) {
        String key = sid + "/" + tag;
        AMoAdInterstitialVideo ad = instances.get(key);
        if (ad == null) {
            ad = new AMoAdInterstitialVideo(sid);
            instances.put(key, ad);
        }
        return ad;
    }

    public void setCancellable(boolean cancellable) {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void load(Context context) {
        handler.post(() -> {
            loaded = !TextUtils.isEmpty(sid);
            if (listener != null) {
                listener.onLoad(this, loaded ? AdResult.Success : AdResult.Empty);
            }
        });
    }

    public void show(Context context) {
        handler.post(() -> {
            if (!loaded) {
                if (listener != null) {
                    listener.onFailed(this);
                }
                return;
            }
            loaded = false;
            showing = true;
            if (listener != null) {
                listener.onShown(this);
                listener.onStart(this);
                listener.onComplete(this);
            }
            dismiss(context);
        });
    }

    public void dismiss(Context context) {
        if (showing) {
            showing = false;
            if (listener != null) {
                listener.onDismissed(this);
            }
        }
    }
}
