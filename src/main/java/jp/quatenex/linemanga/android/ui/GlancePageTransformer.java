/*
 * Fades pages by their distance from the current page: full opacity within 0.75, falling linearly
 * toward the neighbours, and hidden from two pages away.
 */
package jp.quatenex.linemanga.android.ui;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * ページ位置に応じて透明度を変えるページ遷移アニメーション
 */
public class GlancePageTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        if (position <= -2 || position >= 2) {
            page.setAlpha(0);
        } else if (position < -0.75f) {
            // At position -1 the alpha is 0.4, and at -0.8 it is 0.2 * 2.4 + 0.4 = 0.88.
            float alpha = (position + 1) * 2.4f + 0.4f;
            page.setAlpha(alpha);
        } else if (position > 0.75f) {
            float alpha = (position - 1) * -2.4f + 0.4f;
            page.setAlpha(alpha);
        } else {
            page.setAlpha(1);
        }

    }
}
