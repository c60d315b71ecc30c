/*
 * Holds two ad slots side by side plus a sponsored label row, filled from a list of ad contents
 * through LineAdvertiseHelper. The caller must assign the public containers and the helper before
 * calling bindAds. bindAds binds the first two list entries, then looks up the LineAdView inside
 * each container, and the listener setters and getters rely on those lookups. show reveals the
 * sponsored row, and applyTextColors gives it a white background and black text, skipping any view
 * that is missing.
 */
package jp.quatenex.linemanga.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.linecorp.advertise.family.api.BlockListener;
import com.linecorp.advertise.family.api.OnAdResultListener;
import com.linecorp.advertise.family.delivery.client.model.LineAdvertiseContent;
import com.linecorp.advertise.family.view.LineAdView;

import java.util.List;

import jp.quatenex.linemanga.android.R;
import jp.quatenex.linemanga.android.utils.LineAdvertiseHelper;

public class SmallAdView extends RelativeLayout {

	private LineAdView leftLineAdView;
	private LineAdView rightLineAdView;

	/**
	 * Assigned from outside; bindAds reads them without null checks.
	 */
	public View leftAdContainer;
	public View rightAdContainer;
	public LinearLayout sponsoredContainer;
	public LineAdvertiseHelper adHelper;

	public SmallAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SmallAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SmallAdView(Context context) {
		super(context);
	}

	/**
	 * ビューを広告で埋める
	 * @param lineAdvertiseContentList
	 * @param listener
	 */
	public final void bindAds(List<LineAdvertiseContent> lineAdvertiseContentList, BlockListener listener) {
		adHelper.bindAdView(leftAdContainer, lineAdvertiseContentList.get(0), listener);
		adHelper.bindAdView(rightAdContainer, lineAdvertiseContentList.get(1), listener);

		// Both containers are searched for the same id, so each one must hold its own LineAdView.
		leftLineAdView = (LineAdView) leftAdContainer.findViewById(R.id.lineAdView);
		rightLineAdView = (LineAdView) rightAdContainer.findViewById(R.id.lineAdView);
	}

	public final void show() {
		sponsoredContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Throws a NullPointerException if bindAds has not run or the container had no LineAdView.
	 */
	public void setLeftOnAdResultListener(OnAdResultListener listener) {
		this.leftLineAdView.setOnAdResultListener(listener);
	}

	public void setRightOnAdResultListener(OnAdResultListener listener) {
		this.rightLineAdView.setOnAdResultListener(listener);
	}

	public LineAdView getLineAdViewLeft() {
		return this.leftLineAdView;
	}

	public LineAdView getLineAdViewRight() {
		return this.rightLineAdView;
	}

	/**
	 * Every lookup here is null-checked, so this can run before or without bindAds.
	 */
	public final void applyTextColors() {
		if (null != this.sponsoredContainer) {
			this.sponsoredContainer.setBackgroundColor(this.getResources().getColor(jp.linebd.lbdmanga.R.color.real_white));
		}

		TextView sponsoredText = (TextView) this.findViewById(R.id.sponsored);
		if (null != sponsoredText) {
			sponsoredText.setTextColor(this.getResources().getColor(jp.linebd.lbdmanga.R.color.real_black));
		}

		TextView leftTitleText;
		if (null != this.leftAdContainer) {
			leftTitleText = (TextView) leftAdContainer.findViewById(R.id.title);
			if (null != leftTitleText) {
				leftTitleText.setTextColor(this.getResources().getColor(jp.linebd.lbdmanga.R.color.real_black));
			}
		}
		TextView rightTitleText;
		if (null != this.rightAdContainer) {
			rightTitleText = (TextView) rightAdContainer.findViewById(R.id.title);
			if (null != rightTitleText) {
				rightTitleText.setTextColor(this.getResources().getColor(jp.linebd.lbdmanga.R.color.real_black));
			}
		}
	}
}
