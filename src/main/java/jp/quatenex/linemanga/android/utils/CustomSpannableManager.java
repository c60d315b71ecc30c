/*
 * Builds styled text in one SpannableStringBuilder by appending pieces, each given spans over
 * exactly the characters it added. Callers hand the public text field to views, as
 * AlertDialogHelper does for dialog messages.
 */
package jp.quatenex.linemanga.android.utils;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;

public class CustomSpannableManager {

	public SpannableStringBuilder text;

	public interface ClickListener {
		public void onClick2();
	}

	public CustomSpannableManager() {
		this.text = new SpannableStringBuilder();
	}

	public final void appendText(String text) {
		this.text.append(text);
	}

	/**
	 * A color of -1 skips the color span. -1 is also the ARGB int of opaque white, so white can't
	 * be applied through this method.
	 */
	public final void appendColoredText(String text, int color) {
		int start = this.text.length();
		this.text.append(text);
		int end = this.text.length();
		if(color != -1) {
			// EXCLUSIVE_EXCLUSIVE keeps text appended later from picking up this span.
			this.text.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	public final void appendClickableText(String text, final int color, final ClickListener listener) {
		ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
			public void updateDrawState(TextPaint ds) {
			}

			@Override
			public void onClick(View widget) {
				if(listener != null) {
					listener.onClick2();
				}
			}
		};
		final int start = this.text.length();
		this.text.append(text);
		final int end = this.text.length();
		this.text.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// A ClickableSpan receives taps only when the TextView uses a movement method such as
		// LinkMovementMethod.
		this.text.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Colour is not applied for 0 or -1.
		if(color != 0 && color != -1) {
			this.text.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	public final boolean isEmpty() {
		return this.text.length() == 0;
	}
}
