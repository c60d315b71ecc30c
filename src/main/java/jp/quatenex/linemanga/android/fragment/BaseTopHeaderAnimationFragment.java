/*
 * Swaps a search bar and a menu header by sliding both across one screen width. showMenuHeader
 * slides the header in while the search bar slides out, and hideMenuHeader does the reverse;
 * slidePosition mirrors the direction. headerAnimation is non-null while a header slide runs, and
 * isAnimating reports this so showMenuHeader refuses to start during a slide. isMenuHeaderVisible
 * is saved in the Bundle and applied directly in onResume, which also drops any pending slide.
 */
package jp.quatenex.linemanga.android.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import jp.quatenex.linemanga.android.utils.Utils;

public abstract class BaseTopHeaderAnimationFragment extends BaseSearchBarAnimationFragment {

    View menuView;

    View menuHeaderView;

    /**
     * With Left, the header enters from the left edge and the search bar leaves to the right; any
     * other value mirrors both movements.
     */
    Position slidePosition = Position.Left;

    /**
     * Non-null from the start of a header slide until its listener's onAnimationEnd or the next
     * onResume.
     */
    private TranslateAnimation headerAnimation = null;

    /**
     * Changes as soon as a slide starts, not when it ends.
     */
    private boolean isMenuHeaderVisible;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("is_menu_header_visible", isMenuHeaderVisible);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // Restored here so that onResume, which runs later, can apply it.
            isMenuHeaderVisible = savedInstanceState.getBoolean("is_menu_header_visible");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets visibility without animating. When the header is hidden, the search bar's
        // visibility is left unchanged.
        if (isMenuHeaderVisible) {
            menuHeaderView.setVisibility(View.VISIBLE);
            searchBarView.setVisibility(View.GONE);
        } else {
            menuHeaderView.setVisibility(View.GONE);
        }

        // Detaching the listener stops an unfinished slide's end callback from changing the views
        // that were just set.
        if (headerAnimation != null) {
            headerAnimation.setAnimationListener(null);
            headerAnimation = null;
        }
    }

    abstract void onMenuButtonClicked();

    @Override
    protected final boolean isAnimating() {
        if (headerAnimation != null) {
            return true;
        }
        return super.isAnimating();
    }

    protected final boolean showMenuHeader() {

        if (isAnimating()) {
            return false;
        }

        // Example: on a 1080 px wide screen with Left, the header moves from x = -1080 to 0 while
        // the search bar moves from 0 to 1080.
        int movePixel = Utils.getScreenWidth(getActivity());
        if (slidePosition == Position.Left) {
            headerAnimation = new TranslateAnimation(-movePixel, 0, 0, 0);
        } else {
            headerAnimation = new TranslateAnimation(movePixel, 0, 0,
                    0);
        }
        headerAnimation.setDuration(300);
        // The header keeps its end position; the search bar is not held off screen, so the end
        // listener sets it GONE instead.
        headerAnimation.setFillAfter(true);
        headerAnimation
                .setAnimationListener(new ShowMenuHeaderBarAnimationListener());

        TranslateAnimation searchBarHideAnimation;
        if (slidePosition == Position.Left) {
            searchBarHideAnimation = new TranslateAnimation(0, movePixel, 0, 0);
        } else {
            searchBarHideAnimation = new TranslateAnimation(0, -movePixel, 0, 0);
        }
        searchBarHideAnimation.setDuration(300);
        searchBarHideAnimation.setFillAfter(false);

        menuHeaderView.startAnimation(headerAnimation);
        searchBarView.startAnimation(searchBarHideAnimation);
        isMenuHeaderVisible = true;
        return true;
    }

    protected final boolean hideMenuHeader() {
        // Only the visibility flag is checked here, not isAnimating.
        if (!isMenuHeaderVisible) {
            return false;
        }
        int movePixel = Utils.getScreenWidth(getActivity());
        if (slidePosition == Position.Left) {
            headerAnimation = new TranslateAnimation(0, -movePixel, 0, 0);
        } else {
            headerAnimation = new TranslateAnimation(0, movePixel, 0,
                    0);
        }

        headerAnimation.setDuration(300);
        // The header is made GONE by the end listener rather than held off screen, while fillAfter
        // keeps the search bar at its end position.
        headerAnimation.setFillAfter(false);
        headerAnimation
                .setAnimationListener(new HideGenreHeaderAnimationListener());

        TranslateAnimation searchBarHideAnimation;
        if (slidePosition == Position.Left) {
            searchBarHideAnimation = new TranslateAnimation(movePixel, 0, 0, 0);
        } else {
            searchBarHideAnimation = new TranslateAnimation(-movePixel, 0, 0, 0);
        }
        searchBarHideAnimation.setDuration(300);
        searchBarHideAnimation.setFillAfter(true);

        menuHeaderView.startAnimation(headerAnimation);
        searchBarView.startAnimation(searchBarHideAnimation);
        isMenuHeaderVisible = false;
        return true;
    }

    /**
     * Shows the search bar as soon as it starts sliding in. At the end it hides the menu header
     * and clears headerAnimation, so isAnimating stops reporting this slide.
     */
    class HideGenreHeaderAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {
            searchBarView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            headerAnimation.setAnimationListener(null);
            headerAnimation = null;
            menuHeaderView.setVisibility(View.GONE);
            searchBarView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            //do nothing
        }
    }

    /**
     * Shows the menu header when its slide begins. At the end it hides the search bar and clears
     * headerAnimation.
     */
    protected class ShowMenuHeaderBarAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {
            menuHeaderView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            headerAnimation.setAnimationListener(null);
            headerAnimation = null;
            searchBarView.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            //do nothing
        }
    }

    /**
     * Forwards clicks to the subclass's onMenuButtonClicked.
     */
    class MenuButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            onMenuButtonClicked();
        }
    }


}
