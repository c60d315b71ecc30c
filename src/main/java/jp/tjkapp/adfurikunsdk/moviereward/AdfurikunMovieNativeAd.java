/*
 * Wraps one native video ad for an app id and shows it inside an activity. The constructor
 * registers the app id with the SDK and sizes a view holder from the given width and height. It
 * also fetches the shared ad base, creates the player view and subscribes this object to lifecycle
 * callbacks. A load goes through the ad base, and the internal load listener stores the delivered
 * ad info. play() hands that info to the player view once and then clears it, so isPrepared() is
 * true only between a successful load and the next play. The layout methods place the player view
 * in a container tagged with the app id, inside a RelativeLayout root laid over the activity
 * content. move, setGravity and fitWidth find that container by its tag, so they change nothing
 * until overlayOnActivity has added it.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.glossomadslib.util.VeltaNexUtils;
import com.glossomadslib.util.HandlerUtils;

import java.util.Map;

/**
 * ネイティブ動画広告のインターフェイスクラス
 */
public class AdfurikunMovieNativeAd extends AdfurikunLifeCycleObserver {

    private static String TAG = "AdfurikunMovieNativeAd";

    private String appId;
    /**
     * Created lazily by overlayOnActivity to hold the player view. It stays null until then, and
     * remove sets it back to null once it is detached.
     */
    private FrameLayout containerLayout = null;

    /**
     * Assigned only by internalLoadListener on a successful load. play and remove set it back to
     * null, and isPrepared reports whether it is set.
     */
    private AdfurikunMovieNativeAdInfo adInfo;
    private AdfurikunNativeAdMoviePlayerView playerView;
    private AdfurikunViewHolder viewHolder;
    private AdfurikunMovieNativeAdBase adBase;
    private AdfurikunNativeAdLoadListener loadListener;
    /**
     * Created once and installed on the ad base's loader, where it forwards events to
     * loadListener; the first time it is set up, it also keeps the loaded ad info.
     */
    private AdfurikunNativeAdLoadListener internalLoadListener;
    private AdfurikunNativeAdVideoListener videoListener;

    /**
     * コンストラクタ
     * デフォルトの広告サイズ（16:9）を設定してインスタンスを作成
     *
     * @param activity ライフサイクルをフックするアクティビティ
     * @param appId    追加するAppID
     */
    public AdfurikunMovieNativeAd(Activity activity, String appId) {
        // The default size of 320 by 180 keeps a 16:9 ratio.
        this(activity, appId, 320, 180);
    }

    /**
     * コンストラクタ
     *
     * @param activity ライフサイクルをフックするアクティビティ
     * @param appId    追加するAppID
     * @param width    動画のピクセル幅
     * @param height   動画のピクセル高さ
     */
    public AdfurikunMovieNativeAd(Activity activity, String appId, int width, int height) {
        // With a null activity the constructor returns with every field null, so the instance is
        // never registered as an observer and has no view.
        if (activity == null) {
            return;
        }
        // The SDK is initialised and the app id registered as a native ad before the ad base is
        // looked up by that same id.
        AdfurikunSdk.init(activity);
        AdfurikunSdk.addAppId(appId, AdfurikunMovieType.AdType.NATIVE_AD);

        this.appId = appId;
        this.tag = "AdfurikunMovieNativeAd";
        this.activity = activity;
        // The same holder object is given to the ad base and the player view, so a size set
        // through it is seen by all three.
        this.viewHolder = Util.createViewHolder(activity, width, height);
        this.adBase = AdfurikunSdk.getNativeAdBase(appId);
        // When no ad base exists for this app id, load and setAdfurikunNativeAdLoadListener have
        // nothing to act on.
        if (adBase != null) {
            adBase.setViewHolder(viewHolder);
        }
        this.playerView = new AdfurikunNativeAdMoviePlayerView(activity, this.appId, this.viewHolder);
        // Subscribes to the SDK's lifecycle callbacks; remove and finalize undo this.
        AdfurikunSdk.getInstance().addObserver(this);
    }

    @Override
    protected void finalize() throws Throwable {
        AdfurikunSdk.getInstance().removeObserver(this);
        super.finalize();
    }

    /**
     * 動画広告の自動センタリングを有効にします。
     *
     * @param isCenter センタリングを有効にする場合true
     */
    public void setIsAutoCenterAlign(boolean isCenter) {
        if (playerView != null) {
            playerView.autoCenter = isCenter;
        }
    }

    /**
     * ライフサイクルのhandling 再生中だった動画の処理をする
     */
    @Override
    public void onResume() {
        // The resume is posted, and both the ad base and the player view are resumed if they still
        // exist.
        HandlerUtils.post(activity, new Runnable() {
            @Override
            public void run() {
                if (adBase != null) {
                    adBase.resume();
                }
                if (hasPlayerView()) {
                    playerView.resume();
                }
            }
        });
    }

    /**
     * ライフサイクルのhandling 再生中だった動画の処理をする
     */
    @Override
    public void onPause() {
        HandlerUtils.post(activity, new Runnable() {
            @Override
            public void run() {
                if (adBase != null) {
                    adBase.pause();
                }
                if (hasPlayerView()) {
                    playerView.pause();
                }
            }
        });
    }

    /**
     * Teardown happens only through remove or releaseNativeAdView, not on the activity's destroy
     * callback.
     */
    @Override
    public void onDestroy() {
        // do nothing
    }

    @Override
    public void onStart() {
        // do nothing
    }

    @Override
    public void onStop() {
        // do nothing
    }

    /**
     * ロードを開始します。
     */
    public synchronized void load() {
        // The loaded ad reaches adInfo only through internalLoadListener. Unless
        // setAdfurikunNativeAdLoadListener ran while the ad base and its loader existed,
        // isPrepared stays false after this load.
        HandlerUtils.post(activity, new Runnable() {
            @Override
            public void run() {
                if (adBase != null) {
                    adBase.load();
                }
            }
        });
    }

    /**
     * ロード完了の有無を取得します。
     * ロードが成功していればtrueを返します。
     */
    public synchronized boolean isPrepared() {
        return adInfo != null;
    }

    /**
     * 動画を再生します。
     */
    public synchronized void play() {
        // With no dynamic data, null is passed on to the worker's setDynamicData.
        play(null);
    }

    /**
     * 動画を再生します。
     */
    public synchronized void play(final Map<String, String> dynamicData) {
        HandlerUtils.post(activity, new Runnable() {
            @Override
            public void run() {
                // If a new ad is loaded, the player view is rebuilt for it, and its prepare
                // discards earlier content. The video listener is attached after prepare because
                // prepare replaces the worker it is set on.
                if (hasPlayerView()) {
                    if (adInfo != null) {
                        playerView.prepare(adInfo);
                        if (videoListener != null) {
                            playerView.setAdfurikunNativeAdVideoListener(videoListener);
                        }
                    }
                    // Clearing adInfo means each loaded ad is prepared only once; a later play
                    // with no new load plays whatever the player view already holds.
                    adInfo = null;
                    playerView.play(dynamicData);
                }
            }
        });
    }

    /**
     * 動画の再生をユーザ操作により一時停止します。
     */
    public synchronized void pauseByOperation() {
        // Unlike most methods here, this is not posted and runs on the caller's thread.
        if (hasPlayerView()) {
            playerView.pauseByOperation();
        }
    }

    /**
     * 広告ビューのサイズを変更します。
     *
     * @param width  広告ビューの横幅
     * @param height 広告ビューの縦幅
     */
    public synchronized void changeAdSize(final int width, final int height) {
        HandlerUtils.post(activity, new Runnable() {
            @Override
            public void run() {
                if (viewHolder != null) {
                    viewHolder.setWidth(width);
                    viewHolder.setHeight(height);
                }

                if (containerLayout != null) {
                    // The cast holds because overlayOnActivity gives the container RelativeLayout
                    // parameters for the root layout.
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) containerLayout.getLayoutParams();
                    params.width = width;
                    params.height = height;
                    containerLayout.setLayoutParams(params);
                }

                // The player view repeats the holder update and also resizes its ad content; it
                // ignores zero or negative sizes.
                if (hasPlayerView()) {
                    playerView.changeAdSize(width, height);
                }
            }
        });
    }

    /**
     * 動画の再生を一時停止します。
     */
    public synchronized void pause() {
        // Same as the lifecycle pause: it is posted and pauses both the ad base and the player.
        onPause();
    }

    /**
     * 動画の再生を再開します。
     */
    public synchronized void resume() {
        onResume();
    }

    /**
     * インスタンスを破棄します。
     */
    public synchronized void remove() {
        // Tears everything down in one posted step: the player content, the overlay container, the
        // SDK registration and every listener and reference.
        HandlerUtils.post(activity, new Runnable() {
            @Override
            public void run() {
                if (hasPlayerView()) {
                    playerView.destroy();
                    playerView = null;
                }
                // The container is detached and cleared only when it has a parent; otherwise the
                // field keeps its old value.
                if (containerLayout != null && containerLayout.getParent() != null) {
                    ((ViewGroup) containerLayout.getParent()).removeView(containerLayout);
                    containerLayout = null;
                }
                AdfurikunSdk.removeAppId(appId);
                AdfurikunSdk.getInstance().removeObserver(AdfurikunMovieNativeAd.this);
                loadListener = null;
                internalLoadListener = null;
                videoListener = null;
                adInfo = null;
                viewHolder = null;
                adBase = null;
            }
        });
    }

    /**
     * 広告ビューを取得します。
     *
     * @return 広告ビュー
     */
    public synchronized View getNativeAdView() {
        // Returns null after remove; overlayOnActivity then adds nothing.
        return playerView;
    }

    /**
     * 取得した広告ビューのリソースを開放します。
     */
    public synchronized void releaseNativeAdView() {
        // Frees the ad content but keeps the player view, unlike remove, so a later play with a
        // newly loaded ad can prepare it again.
        if (hasPlayerView()) {
            playerView.destroy();
        }
    }

    /**
     * 広告ロードのイベントを通知します。
     *
     * @param listener 広告ロードのイベントリスナー
     */
    public void setAdfurikunNativeAdLoadListener(AdfurikunNativeAdLoadListener listener) {
        // The user listener is stored even without an ad base. The wrapper is built only once and
        // is installed only if the ad base already has a loader.
        loadListener = listener;
        if (adBase != null) {
            if (internalLoadListener == null) {
                internalLoadListener = new AdfurikunNativeAdLoadListener() {
                    @Override
                    public void onNativeAdLoadFinish(AdfurikunMovieNativeAdInfo adInfo, String message) {
                        // A finish event with null ad info is not passed on, so the user listener
                        // hears nothing in that case.
                        if (adInfo != null) {
                            AdfurikunMovieNativeAd.this.adInfo = adInfo;
                            if (loadListener != null) {
                                loadListener.onNativeAdLoadFinish(adInfo, message);
                            }
                        }
                    }

                    @Override
                    public void onNativeAdLoadError(AdfurikunMovieError error, String message) {
                        if (loadListener != null) {
                            loadListener.onNativeAdLoadError(error, message);
                        }
                    }
                };
            }
            if (adBase.loader != null) {
                adBase.loader.loadListener = internalLoadListener;
            }
        }
    }

    /**
     * 動画広告の状態変化を通知します。
     *
     * @param listener 広告の状態変化イベントリスナー
     */
    public void setAdfurikunNativeAdVideoListener(AdfurikunNativeAdVideoListener listener) {
        videoListener = listener;
    }


    /* ==============================
     * intenal
     * ==============================*/

    private boolean hasPlayerView() {
        return playerView != null;
    }

    /**
     * The root is looked up by a fixed tag on the decor view, so all instances in one activity
     * share a single full-size root, added over the content once.
     */
    private static synchronized RelativeLayout getOrCreateRootLayout(Activity activity) {

        RelativeLayout root = (RelativeLayout) activity.getWindow().getDecorView().findViewWithTag("AdfurikunMoiveNativeViewRoot");
        if (root == null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            root = new RelativeLayout(activity);
            root.setTag("AdfurikunMoiveNativeViewRoot");
            activity.addContentView(root, params);
        }
        return root;
    }

    /**
     * 広告ビューを activityの最前面に重ね合わせます。
     */
    public synchronized void overlayOnActivity() {

        overlayOnActivity(0, 0);
    }

    /**
     * 広告ビューを activityの最前面に重ね合わせます。
     * マージンを指定してすぐに座標移動させることもできます。
     *
     * @param leftMargin 広告ビューと画面左端との間隔
     * @param topMargin  広告ビューと画面上端との間隔
     */
    public synchronized void overlayOnActivity(int leftMargin, int topMargin) {

        // The size is read from the holder before posting, so the container gets the size that was
        // current at the time of the call.
        if (activity == null || viewHolder == null) {
            return;
        }

        final int leftMarginFinal = leftMargin;
        final int topMarginFinal = topMargin;

        final int widthFinal = viewHolder.getWidth();
        final int heightFinal = viewHolder.getHeight();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                View v = getNativeAdView();

                if (v == null) {
                    return;
                }

                // The container is built and given the player view only on the first call; later
                // calls only reset its layout parameters.
                if (containerLayout == null) {
                    containerLayout = new FrameLayout(activity);
                    containerLayout.addView(v);
                    containerLayout.setTag("AdfurikunMoiveNativeView_" + appId);
                }

                // WRAP_CONTENT is replaced at once by the holder size; the margins place the ad
                // relative to the top-left corner of the root.
                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params2.leftMargin = leftMarginFinal;
                params2.topMargin = topMarginFinal;
                params2.width = widthFinal;
                params2.height = heightFinal;
                containerLayout.setLayoutParams(params2);

                RelativeLayout root = getOrCreateRootLayout(activity);

                // The tag check keeps repeated calls from adding the container to the root twice,
                // so they only reposition it.
                if (root.findViewWithTag("AdfurikunMoiveNativeView_" + appId) == null) {
                    root.addView(containerLayout);
                }
            }
        });
    }

    /**
     * 広告ビューを の最前面に重ね合わせた広告ビューの表示位置を移動します。
     *
     * @param leftMargin 広告ビューと画面左端との間隔
     * @param topMargin  広告ビューと画面上端との間隔
     */
    public synchronized void move(int leftMargin, int topMargin) {

        if (activity == null) {
            return;
        }

        final int leftMarginFinal = leftMargin;
        final int topMarginFinal = topMargin;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                RelativeLayout root = getOrCreateRootLayout(activity);

                // Looking the container up by tag means this does nothing before overlayOnActivity
                // has added it.
                FrameLayout container = (FrameLayout) root.findViewWithTag("AdfurikunMoiveNativeView_" + appId);

                if (container != null) {

                    // The existing parameters are reused, so only the margins change and the size
                    // stays as it was.
                    RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) container.getLayoutParams();
                    params2.leftMargin = leftMarginFinal;
                    params2.topMargin = topMarginFinal;
                    container.setLayoutParams(params2);
                }
            }
        });
    }

    /**
     * 広告ビューを の最前面に重ね合わせた広告ビューの表示位置を移動します。
     *
     * @param horizonalPos 画面上での広告ビューの水平位置 右端・中心・左端のいづれかを指定します
     * @param verticalPos  画面上での広告ビューの垂直位置 上端・中心・下端のいづれかを指定します
     */
    public synchronized void setGravity(int horizonalPos, int verticalPos) {

        if (activity == null) {
            return;
        }
        final int hPos = horizonalPos;
        final int vPos = verticalPos;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The screen size serves as the reference area for alignment.
                Point point = getScreenSize(activity);
                setGravity(hPos, vPos, point.x, point.y);
            }
        });
    }

    /**
     * 広告ビューを activityの最前面に重ね合わせた広告ビューの表示位置を移動します。
     *
     * @param horizonalPos  画面上での広告ビューの水平位置 右端・中心・左端のいづれかを指定します
     * @param verticalPos   画面上での広告ビューの垂直位置 上端・中心・下端のいづれかを指定します
     * @param referenceWidth 指定する画面サイズの幅
     * @param referenceHeight 指定する画面サイズの高さ
     */
    public synchronized void setGravity(int horizonalPos, int verticalPos, float referenceWidth, float referenceHeight) {

        if (activity == null) {
            return;
        }
        final int leftPos = horizonalPos;
        final int topPos = verticalPos;
        final float width = referenceWidth;
        final float height = referenceHeight;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RelativeLayout root = getOrCreateRootLayout(activity);

                FrameLayout container = (FrameLayout) root.findViewWithTag("AdfurikunMoiveNativeView_" + appId);
                if (container == null) {
                    return;
                }
                RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) container.getLayoutParams();

                // scaleW is the container width divided by the reference width, so width times
                // scaleW gives back the container width. For example, 320 wide against 1080 gives
                // 0.296, and viewWidth stays 320 apart from rounding; the size is kept and only
                // the position changes.
                double scaleW = (double) params2.width / (double) width;
                double scaleH = (double) params2.height / (double) height;
                int viewWidth = (int) (width * scaleW);
                int viewHeight = (int) (height * scaleH);

                // For example, with horizontal value 1, a 1080 reference and a 320 view, the left
                // margin is (1080 - 320) / 2 = 380; with value 2 it is 760, and any other value
                // gives 0.
                int gL = (int) getAlignedPosition(leftPos, width, viewWidth);
                int gT = (int) getAlignedPosition(topPos, height, viewHeight);
                changeAdSize(viewWidth, viewHeight);
                move(gL, gT);
            }
        });
    }

    /**
     * 広告ビューを activityの最前面に重ね合わせた広告ビューの表示位置を移動します。
     *
     * @param gravity   広告ビューの垂直位置 中心・上端・下端
     */
    public synchronized void fitWidth(int gravity) {

        if (activity == null) {
            return;
        }

        // The screen height is used as the reference height.
        fitWidth(gravity, getScreenSize(activity).y);
    }

    /**
     * 広告ビューを activityの最前面に重ね合わせた広告ビューの表示位置を移動します。
     *
     * @param gravity   広告ビューの垂直位置 中心・上端・下端
     * @param referenceHeight 指定する画面サイズの高さ
     */
    public synchronized void fitWidth(int gravity, float referenceHeight) {

        if (activity == null) {
            return;
        }
        final int aGravity = gravity;
        final float referenceHeightFinal = referenceHeight;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RelativeLayout root = getOrCreateRootLayout(activity);

                FrameLayout container = (FrameLayout) root.findViewWithTag("AdfurikunMoiveNativeView_" + appId);
                if (container == null) {
                    return;
                }
                RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) container.getLayoutParams();

                // The height-to-width ratio is kept, and the width is always the full screen width
                // even when a reference height is passed. For example, 320x180 gives 0.5625, so a
                // 1080-wide screen gives a height of 607. With gravity 1 and a 1920 reference
                // height, the top margin is (1920 - 607) / 2 = 656.
                double rateH = (double) params2.height / (double) params2.width;
                Point point = getScreenSize(activity);
                int viewWidth = point.x;
                int viewHeight = (int) (point.x * rateH);
                int topMargin = (int) getAlignedPosition(aGravity, referenceHeightFinal, viewHeight);

                changeAdSize(viewWidth, viewHeight);
                // The left margin is 0 because the view spans the full screen width.
                move(0, topMargin);
            }
        });
    }

    private static Point getScreenSize(Activity activity) {

        // The display size comes back as an array of width and then height.
        int[] widthAndHeight = VeltaNexUtils.getDisplaySize(activity);
        return new Point(widthAndHeight[0], widthAndHeight[1]);
    }

    // 1: 中央寄せ、2: 末尾寄せ、それ以外: 先頭寄せ
    private static float getAlignedPosition(int alignment, float referenceSize, float viewSize) {
        float position = 0.0F;
        switch (alignment) {
            case 1:
                position = (referenceSize - viewSize) / 2.0F;
                break;
            case 2:
                position = referenceSize - viewSize;
                break;
            default:
                break;
        }
        return position;
    }
}
