/*
 * Copies an item's cover image into a floating thumbnail container, sizes it, and animates it. The
 * thumbnail pops up just above the bookshelf tab of LineMangaMainActivity, waits, then drops down
 * toward the tab while shrinking, after which the tab icon pulses. showPurchaseThumbnail prepares
 * the sizes and calls playPurchaseAnimation, whose end listener calls pulseView. A single static
 * AnimatorSet holds the running pop-and-drop animation, so a new call cancels the previous one;
 * pulse sets are not tracked. All methods touch views and animators and so belong on the UI
 * thread.
 */
package jp.quatenex.linemanga.android.utils;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import jp.quatenex.linemanga.android.LineMangaMainActivity;
import jp.quatenex.linemanga.android.R;
import jp.quatenex.linemanga.android.setting.AppConfig;

public class PurchaseAnimationUtils {

    /**
     * The pop-and-drop set that is currently running, or null. It is shared across calls so a
     * repeat purchase cancels the earlier run, and it is cleared by its own end listener.
     */
    private static AnimatorSet animatorSet;

    /**
     * Returns false and animates nothing when any of the three views is null or the item has no
     * item_image view. Otherwise it returns true, even if playPurchaseAnimation then does nothing
     * because the activity is not LineMangaMainActivity. The adapter is refreshed after the
     * animation starts.
     */
    public static boolean showPurchaseThumbnail(Activity activity, View itemView, ImageView thumbnailContainerImageView, View thumbnailContainerView, ArrayAdapter adapter) {
        if (itemView != null && thumbnailContainerImageView != null && thumbnailContainerView != null) {
            ImageView itemImageView = (ImageView) itemView.findViewById(R.id.item_image);
            if (itemImageView == null) return false;
            // The drawable is copied even when it is null, which clears the thumbnail. The sizing
            // below is then skipped, and the container keeps its previous layout size.
            thumbnailContainerImageView.setImageDrawable(itemImageView.getDrawable());
            if (itemImageView.getDrawable() != null) {
                int thumbnailWidth = activity.getResources().getDimensionPixelSize(jp.linebd.lbdmanga.R.dimen.purchase_animation_thumbnail_width);
                thumbnailContainerImageView.getLayoutParams().width = thumbnailWidth;
                // Height keeps the drawable's aspect ratio at the fixed width. For example, a
                // width of 200 px and a 300x450 image give 200*450/300 = 300 px. The integer
                // multiply happens before the divide, which limits truncation.
                int thumbnailHeight = thumbnailWidth * itemImageView.getDrawable().getIntrinsicHeight() / itemImageView.getDrawable().getIntrinsicWidth();
                thumbnailContainerImageView.getLayoutParams().height = thumbnailHeight;
                // The container is wider than the image by two side paddings, and taller by one
                // side padding plus the bottom padding.
                thumbnailContainerView.getLayoutParams().width = thumbnailWidth + activity.getResources().getDimensionPixelSize(jp.linebd.lbdmanga.R.dimen.purchase_animation_thumbnail_padding_side) * 2;
                thumbnailContainerView.getLayoutParams().height = thumbnailHeight + activity.getResources().getDimensionPixelSize(jp.linebd.lbdmanga.R.dimen.purchase_animation_thumbnail_padding_bottom) + activity.getResources().getDimensionPixelSize(jp.linebd.lbdmanga.R.dimen.purchase_animation_thumbnail_padding_side);
            }
            playPurchaseAnimation(activity, thumbnailContainerView);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return true;
        }
        return false;
    }

    public static void playPurchaseAnimation(final Activity activity, final View view) {
        // Returns silently because the target position is measured from LineMangaMainActivity's
        // bookshelfTab; other activities get no animation.
        if (!(activity instanceof LineMangaMainActivity)) return;
        if (view == null) return;
        // Cancelling runs the old set's end listener synchronously, which hides the view and
        // pulses the tab. Making the view visible only afterwards keeps that listener from hiding
        // the new run.
        if (animatorSet != null && animatorSet.isRunning()) {
            animatorSet.cancel();
        }
        view.setVisibility(View.VISIBLE);
        int w = view.getLayoutParams().width;
        // Width and height come from layout params because they were just changed and have not
        // been laid out yet.
        int h = view.getLayoutParams().height;
        // Starts at 10% size around the view's centre, so the grow animators expand it outward
        // from the middle.
        view.setScaleX(0.1f);
        view.setScaleY(0.1f);
        view.setPivotX(w / 2);
        view.setPivotY(h / 2);
        View tabBookshelf = ((LineMangaMainActivity) activity).bookshelfTab;
        int[] location = new int[2];
        tabBookshelf.getLocationOnScreen(location);
        // Takes the tab's on-screen top and subtracts the thumbnail height, the status bar height
        // and the bottom margin. This leaves the thumbnail's bottom edge one margin above the tab.
        // The status bar height is removed from the on-screen position before the value is used
        // with setY.
        float startPosition = location[1] - h
                - WindowUtils.getStatusBarHeight(activity)
                - activity.getResources().getDimensionPixelSize(jp.linebd.lbdmanga.R.dimen.purchase_animation_thumbnail_margin_bottom);

        float screenWidth = Utils.getScreenWidth(activity);
        AppConfig.isFeatureEnabled();
        AppConfig.isFeatureEnabled();
        // Centres the view horizontally at seven-eighths of the screen width, the middle of the
        // rightmost quarter. For a 1080 px screen and a 240 px view: 810 + 135 - 120 = 825.
        view.setX(screenWidth * 0.75f + screenWidth / 4 / 2 - w / 2);
        view.setY(startPosition);
        // Phase one runs from 0 to 280 ms: the scale goes from 0.1 to full size with an overshoot,
        // so the view briefly grows past 1 before settling.
        ObjectAnimator growX = ObjectAnimator.ofFloat(view, "scaleX", 1f);
        growX.setInterpolator(new OvershootInterpolator(1.5f));
        growX.setDuration(280);
        ObjectAnimator growY = ObjectAnimator.ofFloat(view, "scaleY", 1f);
        growY.setInterpolator(new OvershootInterpolator(1.5f));
        growY.setDuration(280);

        // This simplifies to the tab's top (minus the status bar) plus one footer tab height. The
        // drop therefore moves the thumbnail's top edge to the bottom of the footer tab area.
        float endPosition = startPosition + h
                + activity.getResources().getDimensionPixelSize(jp.linebd.lbdmanga.R.dimen.footer_tab_height)
                + activity.getResources().getDimensionPixelSize(jp.linebd.lbdmanga.R.dimen.purchase_animation_thumbnail_margin_bottom);
        // Phase two starts at 1200 ms, after the grow has settled. For 260 ms the view moves down
        // and shrinks to 20% together, ending around 1460 ms.
        ObjectAnimator down = ObjectAnimator.ofFloat(view, "y", endPosition);
        down.setStartDelay(1200);
        down.setDuration(260);

        ObjectAnimator shrinkX = ObjectAnimator.ofFloat(view, "scaleX", 0.2f);
        shrinkX.setStartDelay(1200);
        shrinkX.setDuration(260);

        ObjectAnimator shrinkY = ObjectAnimator.ofFloat(view, "scaleY", 0.2f);
        shrinkY.setStartDelay(1200);
        shrinkY.setDuration(260);

        // All five animators play together; their start delays, not sequencing, produce the two
        // phases.
        animatorSet = new AnimatorSet();
        animatorSet.playTogether(growX, growY, down, shrinkX, shrinkY);
        animatorSet.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) { }

            @Override
            public void onAnimationRepeat(Animator animation) { }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Only the set that is still current clears the static field. An end callback from
                // a set that has already been replaced therefore does not null out a newer one.
                if (animatorSet == animation) {
                    animatorSet = null;
                }
                // Runs after both normal completion and cancel. INVISIBLE hides the view while
                // keeping its layout space.
                view.setVisibility(View.INVISIBLE);
                // Exceptions from the cast or the view lookup are swallowed, so a failed pulse
                // never affects the finished purchase animation.
                try {
                    View tabBookshelf = ((LineMangaMainActivity)activity).bookshelfTab;
                    if (tabBookshelf == null) return;
                    View tabBookshelfIcon = tabBookshelf.findViewById(R.id.tab_icon);
                    pulseView(tabBookshelfIcon, 1.33f);
                } catch (Exception ignored) {}
            }

            @Override
            public void onAnimationCancel(Animator animation) { }
        });
        animatorSet.start();
    }

    /**
     * Play extra pulse animation for a view.
     * @param view View to pulse
     * @param targetScale Animate scale to targetScale at first. While scale is bigger than 1, recursively call this function again with a decreased scale value.
     */
    public static void pulseView(final View view, final float targetScale) {
        // Each pulse grows to targetScale in 50 ms and returns to 1 over the next 50 ms, about 100
        // ms per pulse.
        view.setPivotX(view.getWidth() / 2);
        view.setPivotY(view.getHeight() / 2);
        ObjectAnimator scaleUpX = ObjectAnimator.ofFloat(view, "scaleX", targetScale);
        scaleUpX.setDuration(50);
        ObjectAnimator scaleUpY = ObjectAnimator.ofFloat(view, "scaleY", targetScale);
        scaleUpY.setDuration(50);
        ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(view, "scaleX", 1f);
        scaleDownX.setDuration(50);
        scaleDownX.setStartDelay(50);
        ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(view, "scaleY", 1f);
        scaleDownY.setDuration(50);
        scaleDownY.setStartDelay(50);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(scaleUpX, scaleUpY, scaleDownX, scaleDownY);
        set.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) { }

            @Override
            public void onAnimationRepeat(Animator animation) { }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Each following pulse is 0.11 smaller. Starting at 1.33, pulses run at about
                // 1.33, 1.22 and 1.11, and the chain ends once the next value is not above 1. A
                // first target of 1 or less gives a single pulse.
                float newTargetScale = targetScale - 0.11f;
                if (newTargetScale > 1f) {
                    pulseView(view, newTargetScale);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) { }
        });
        set.start();
    }


}
