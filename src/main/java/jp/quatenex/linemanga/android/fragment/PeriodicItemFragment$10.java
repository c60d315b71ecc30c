/*
 * Author click listener that bindAuthor creates only when an author URL is present; on click it
 * passes the captured text and URL to onPrimaryLinkClick.
 */
package jp.quatenex.linemanga.android.fragment;

import android.view.View;

final class PeriodicItemFragment$10 implements View.OnClickListener {
	final PeriodicItemFragment fragment;
	final String text;
	final String url;

	PeriodicItemFragment$10(PeriodicItemFragment fragment, String text, String url) {
		this.fragment = fragment;
		this.text = text;
		this.url = url;
	}
	
	public void onClick(View v) {
        fragment.onPrimaryLinkClick(text, url);
    }
}
