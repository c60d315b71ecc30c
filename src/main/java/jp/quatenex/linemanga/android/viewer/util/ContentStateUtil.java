/*
 * Reports a content path as waiting for download until DrmUtils yields a non-empty content key,
 * then ready to play.
 */
package jp.quatenex.linemanga.android.viewer.util;

import android.text.TextUtils;

import jp.quatenex.linemanga.android.viewer.data.ProgressiveState.State;

public class ContentStateUtil {
	public static State getProgressiveState(String path) {
		return TextUtils.isEmpty(DrmUtils.getContentKey(path)) ? State.WAIT_FOR_DOWNLOAD : State.READY_TO_PLAY; 
	}
}
