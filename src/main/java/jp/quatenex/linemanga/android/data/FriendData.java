/*
 * A friend entry of the shared friend base type that always reports the Friend type, picks a
 * display name with a fallback, and carries a share flag that Gson reads from didShare.
 */
package jp.quatenex.linemanga.android.data;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class FriendData extends BaseLineFriendData {
	private static final long serialVersionUID = 6739697854577387437L;

	private String displayName;

	// displayNameが空のときに表示名として使われる
	@SerializedName("display_name")
	private String displayNameForShortenTime;
	@SerializedName("didShare")
	private boolean isShared;

	@Override
	public String getName() {
		// TextUtils.isEmpty treats both null and "" as empty, so either falls back to the
		// display_name value, which may itself be null.
		if (TextUtils.isEmpty(displayName)) {
			return displayNameForShortenTime;
		}
		return displayName;
	}

	@Override
	public LineFriendType getLineFriendType() {
		return LineFriendType.Friend;
	}

	public boolean isShared() {
		return isShared;
	}

	public void setIsShared(boolean isShared) {
		this.isShared = isShared;
	}
}
