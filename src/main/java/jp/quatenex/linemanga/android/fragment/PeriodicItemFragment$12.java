/*
 * Click listener that holds a text and a URL fixed at construction and passes both to the
 * fragment's onTertiaryLinkClick, whose base body does nothing, so a subclass decides the action.
 */
package jp.quatenex.linemanga.android.fragment;

import android.view.View;

final class PeriodicItemFragment$12 implements View.OnClickListener {
    final PeriodicItemFragment fragment;
    final String text;
    final String url;

    PeriodicItemFragment$12(PeriodicItemFragment fragment, String text, String url) {
        this.fragment = fragment;
        this.text = text;
        this.url = url;
    }

    public void onClick(View v) {
        fragment.onTertiaryLinkClick(text, url);
    }
}
