/*
 * Hosts a LINE ad view inside a RelativeLayout. The container, ad view and helper are public
 * fields assigned by outside code. The listener setters forward to the ad view only once it is
 * set.
 */
package jp.quatenex.linemanga.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.linecorp.advertise.family.api.OnAdResultListener;
import com.linecorp.advertise.family.api.OnVideoFullScreenListener;
import com.linecorp.advertise.family.view.LineAdView;

import jp.quatenex.linemanga.android.utils.LineAdvertiseHelper;

	/**
	 * 広告表示用クラス。
	 */
	public class BigAdView extends RelativeLayout {

		public LinearLayout container;
		public LineAdView adView;
		public LineAdvertiseHelper advertiseHelper;

		public BigAdView(Context context) {
			super(context);
		}

		public BigAdView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public BigAdView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		/**
		 *　リスナーの登録
		 */
		public void setOnAdResultListener(OnAdResultListener onAdResultListener) {
			// A listener passed while adView is null is not stored anywhere, so it must be
			// registered after the ad view is assigned.
			if (adView != null)
				adView.setOnAdResultListener(onAdResultListener);
		}

		/**
		 * ビデオ全画面表示リスナーの登録
		 */
		public void setOnVideoFullScreenListener(OnVideoFullScreenListener onVideoFullScreenListener) {
			// As with the result listener, a call made before adView is set has no effect.
			if (adView != null)
				adView.setOnVideoFullScreenListener(onVideoFullScreenListener);
		}
	}
