package jp.quatenex.linemanga.android.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The profile image maps from the JSON key pictureUrl, both through Gson and through setFromJSON.
 */
public abstract class LineFriend implements Serializable {
	private static final long serialVersionUID = 8524245739641223478L;

	@SerializedName("pictureUrl")
	private String profileImageUrl;
	public String mid;

	public String getImageUrl() {
		return profileImageUrl;
	}

	/**
	 * Get a name for this instance
	 */
	public abstract String getName();
	/**
	 * Get a {@link LineFriend$LineFriendType} for this instance
	 */
	public abstract LineFriend$LineFriendType getLineFriendType();
	/**
	 * Set this instance's data from JSONObject
	 * @throws JSONException
	 */
	public void setFromJSON(JSONObject jsonObject) throws JSONException {
		// An absent or JSON-null key leaves the current value untouched, so partial JSON keeps
		// earlier data.
		if (jsonObject.has("pictureUrl") && !jsonObject.isNull("pictureUrl")) {
			profileImageUrl = jsonObject.getString("pictureUrl");
		}
		if (jsonObject.has("mid") && !jsonObject.isNull("mid")) {
			mid = jsonObject.getString("mid");
		}
	}

}
