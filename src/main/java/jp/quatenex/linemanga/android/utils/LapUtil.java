/*
 * Builds and binds native ad views. createBigAdView and createSmallAdView inflate layouts and wire
 * the view fields, and styleSmallAdView sizes the small card. bindBigAd and bindSmallAdPair fill
 * the views through a LineAdvertiseHelper and toggle visibility from load callbacks. LapViewKey
 * pairs each ad slot with a label and an ad key. The pair binding is an instance method because it
 * keeps the two readiness flags in this object between callbacks.
 */
package jp.quatenex.linemanga.android.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.linecorp.advertise.family.api.BlockListener;
import com.linecorp.advertise.family.api.OnAdResultListener;
import com.linecorp.advertise.family.delivery.client.model.LineAdvertiseContent;
import com.linecorp.advertise.family.manager.LineNativeAdsManager;
import com.linecorp.advertise.family.view.LineAdView;

import java.util.List;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.ui.BigAdView;
import jp.quatenex.linemanga.android.ui.SmallAdView;

/**
 * LINE Advertise Platform
 */
public class LapUtil {

    /**
     * Set to false in the static block, so each LapViewKey constant is created with its non-test
     * key.
     */
    private static final boolean isTestMode;

    static {
        AppConfig.getVersionCode();
        isTestMode = false;
    }

    // Native Adをスモールポートレートで表示する
    // 広告は左右２Entityが一組。ロードが完了できていたらtrueが入っている
    boolean leftReady = false;
    /**
     * Shared by both listeners of the latest bindSmallAdPair call. Binding another pair through
     * the same instance resets these flags, and from then on both pairs' listeners read and write
     * the same two values.
     */
    boolean rightReady = false;

    public static final String defaultAdId = "YOUR_AD_ID";

    /**
     * Each constant carries a label and an ad key chosen by isTestMode. The regular and indies
     * end-page constants share labels but differ in ad key.
     */
    public enum LapViewKey {
        MANGA_HOME_TOP_SMALL("Manga_Home_Top_Small", isTestMode ? "lb.YOUR_HOME_TOP_SMALL_TEST_ID" : "l.YOUR_HOME_TOP_SMALL_ID"),
        MANGA_HOME_BOTTOM_SMALL("Manga_Home_Bottom_Small ", isTestMode ? "lb.YOUR_HOME_BOTTOM_SMALL_TEST_ID" : "l.YOUR_HOME_BOTTOM_SMALL_ID"),
        MANGA_FREE_TOP_SMALL("Manga_Free_Top_Small", isTestMode ? "lb.YOUR_FREE_TOP_SMALL_TEST_ID" : "l.YOUR_FREE_TOP_SMALL_ID"),
        MANGA_FREE_BOTTOM_SMALL("Manga_Free_Bottom_Small", isTestMode ? "lb.YOUR_FREE_BOTTOM_SMALL_TEST_ID" : "l.YOUR_FREE_BOTTOM_SMALL_ID"),
        MANGA_ENDPAGE_CARD("Manga_End_Page_Portrait", isTestMode ? "lb.YOUR_ENDPAGE_CARD_TEST_ID" : "l.YOUR_ENDPAGE_CARD_ID"),
        MANGA_ENDPAGE_CARD_LANDSCAPE("Manga_End_Page_Landscape", isTestMode ? "lb.YOUR_ENDPAGE_CARD_LANDSCAPE_TEST_ID" : "l.YOUR_ENDPAGE_CARD_LANDSCAPE_ID"),
        MANGA_INDIES_ENDPAGE_CARD("Manga_End_Page_Portrait", isTestMode ? "lb.YOUR_INDIES_ENDPAGE_CARD_TEST_ID" : "l.YOUR_INDIES_ENDPAGE_CARD_ID"),
        MANGA_INDIES_ENDPAGE_CARD_LANDSCAPE("Manga_End_Page_Landscape", isTestMode ? "lb.YOUR_INDIES_ENDPAGE_CARD_LANDSCAPE_TEST_ID" : "l.YOUR_INDIES_ENDPAGE_CARD_LANDSCAPE_ID");

        private String label;
        public String adKey;

        private LapViewKey(String label, String adKey) {
            this.label = label;
            this.adKey = adKey;
        }
    }

    public static LineNativeAdsManager createAdsManager(String adKey) {
        return new LineNativeAdsManager(adKey);
    }

    /**
     * The layout is inflated into bigAdView itself (attach true), so container can be found on it
     * right after. bindBigAd later calls the helper stored here, so a BigAdView built any other
     * way needs advertiseHelper set before binding.
     */
    public static BigAdView createBigAdView(Context context, LineAdvertiseHelper adHelper) {
        BigAdView bigAdView = new BigAdView(context);
        bigAdView.advertiseHelper = adHelper;
        LayoutInflater li = (LayoutInflater) bigAdView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.view_big_ad, bigAdView, true);
        bigAdView.container = (LinearLayout) bigAdView.findViewById(jp.quatenex.linemanga.android.R.id.adContainer);

        return bigAdView;
    }

    /**
     * Does nothing if either argument is null. adView is looked up after bindAdView. The listener
     * shows the container in onSuccess() and makes it INVISIBLE in onFailure(), which keeps its space in the
     * layout.
     */
    public static void bindBigAd(final BigAdView bigAdView, final LineAdvertiseContent ad) {
        if (bigAdView == null || ad == null) {
            return;
        }

        BlockListener blockListener = new BlockListener() {};
        // bindAdView fills the child views and registers the LineAdView with the helper. The
        // anonymous BlockListener overrides nothing.
        bigAdView.advertiseHelper.bindAdView(bigAdView, ad, blockListener);

        bigAdView.adView = (LineAdView) bigAdView.findViewById(jp.quatenex.linemanga.android.R.id.lineAdView);
        bigAdView.setOnAdResultListener(new OnAdResultListener() {

            @Override
            public void onSuccess() {
                bigAdView.container.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure() {
                bigAdView.container.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * The sponsored card starts GONE, so the slot takes no layout space until something makes it
     * visible.
     */
    public static SmallAdView createSmallAdView(Context context, LineAdvertiseHelper adHelper) {
        SmallAdView smallAdView = new SmallAdView(context);

        smallAdView.adHelper = adHelper;

        LayoutInflater li = (LayoutInflater) smallAdView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.fragment_list_item_advertise, smallAdView, true);
        smallAdView.sponsoredContainer = (LinearLayout) smallAdView.findViewById(jp.quatenex.linemanga.android.R.id.card_small_container);
        smallAdView.leftAdContainer = smallAdView.findViewById(jp.quatenex.linemanga.android.R.id.viewSmallAdLeft);
        smallAdView.rightAdContainer = smallAdView.findViewById(jp.quatenex.linemanga.android.R.id.viewSmallAdRight);

        smallAdView.sponsoredContainer.setVisibility(View.GONE);

        return smallAdView;
    }

    /**
     * Returns null if either argument is null. Otherwise it returns the same view, with the card's
     * width set to the screen width and common_side_margin applied as padding on all four sides.
     * It works on an existing view, so call it after createSmallAdView.
     */
    public static SmallAdView styleSmallAdView(Context context, SmallAdView smallAdView) {
        if (smallAdView == null || context == null) {
            return null;
        }

        // widthを画面幅に
        View card = smallAdView.findViewById(jp.quatenex.linemanga.android.R.id.card_small_container);
        card.getLayoutParams().width = Utils.getScreenWidth(context);
        int margin = context.getResources().getDimensionPixelSize(R.dimen.common_side_margin);
        card.setPadding(margin, margin, margin, margin);

        return smallAdView;
    }

    /**
     * Needs at least two ads; fewer ads, or a null view, leave the view untouched. Both flags are
     * reset before binding so results from an earlier pair can't count toward this one.
     */
    public void bindSmallAdPair(final SmallAdView smallAdView, List<LineAdvertiseContent> ads) {
        if (ads == null || ads.size() < 2 || smallAdView == null) {
            return;
        }

        leftReady = false;
        rightReady = false;

        BlockListener blockListener = new BlockListener() {};
        smallAdView.bindAds(ads, blockListener);

        // The pair becomes visible only after both sides have called onSuccess(). An onFailure() on either side
        // hides the whole pair.
        smallAdView.setLeftOnAdResultListener(new OnAdResultListener() {

            @Override
            public void onSuccess() {
                leftReady = true;
                // The same test runs on both sides because either callback may arrive last.
                // Whichever finishes second makes the view visible and calls show().
                if (leftReady && rightReady) {
                    smallAdView.setVisibility(View.VISIBLE);
                    smallAdView.show();
                }
            }

            @Override
            public void onFailure() {
                // Clearing the flag also means a later success on the right side alone will not
                // show the pair.
                leftReady = false;
                smallAdView.setVisibility(View.GONE);
            }
        });

        smallAdView.setRightOnAdResultListener(new OnAdResultListener() {

            @Override
            public void onSuccess() {
                rightReady = true;
                if (leftReady && rightReady) {
                    smallAdView.setVisibility(View.VISIBLE);
                    smallAdView.show();
                }
            }

            @Override
            public void onFailure() {
                rightReady = false;
                smallAdView.setVisibility(View.GONE);
            }
        });
    }
}
