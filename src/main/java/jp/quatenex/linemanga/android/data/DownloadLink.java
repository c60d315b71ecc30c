/*
 * Holds the outcome of a download-link request and derives a local file name from the returned
 * link. setFromJSON reads everything from the nested "result" object and must run before the name
 * methods, which both work from downloadLink. Each field is overwritten only when its key is
 * present in that object, so absent keys leave earlier values in place and type stays UNKNOWN.
 */
package jp.quatenex.linemanga.android.data;

import android.text.TextUtils;

import java.io.Serializable;

import jp.quatenex.linemanga.android.utils.FileUtils;
import jp.quatenex.linemanga.android.viewer.data.ViewerDrmType;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadLink implements Serializable {
     /**
     * ダウンロード可能な期間を過ぎている。
     */
    public static final String EXPIRED_DOWNLOAD_TERM_ERROR = "20002";

    /**
     * 予約対象だが、サービス対象外の地域である。
     */
    public static final String BOOK_RESERVE_NO_SERVICE_REGION = "20005";

    private static final long serialVersionUID = 8636146621794026224L;

    public String errorCode;
    public String errorMessage;
    public String downloadLink;
    public String licenseKey;
    public boolean enableChangeWayOfRead;
    public ViewerDrmType type = ViewerDrmType.UNKNOWN;

    public void setFromJSON(final JSONObject json) throws JSONException {
        final JSONObject dataJson = json.getJSONObject("result");

    	// The has/isNull pair skips both a missing key and an explicit JSON null, leaving
    	// downloadLink null in either case.
    	if(dataJson.has("dl_link") && !dataJson.isNull("dl_link")) {
            downloadLink = dataJson.getString("dl_link");
    	}

        if(dataJson.has("error") && !dataJson.isNull("error")) {
            final JSONObject errorJson = dataJson.getJSONObject("error");

            // Once an error object exists, both error_code and message must be in it, since
            // getString throws JSONException for a missing key.
            errorCode = errorJson.getString("error_code");
            errorMessage = errorJson.getString("message");
        }

    	if(dataJson.has("license_key") && !dataJson.isNull("license_key")) {
            licenseKey = dataJson.getString("license_key");
    	}

        if (dataJson.has("viewer_drm_type")) {
            type = ViewerDrmType.fromCode(dataJson.getInt("viewer_drm_type"));
        }

        if (dataJson.has("enable_change_way_of_read") && !dataJson.isNull("enable_change_way_of_read")) {
            enableChangeWayOfRead = dataJson.getBoolean("enable_change_way_of_read");
        }
    }

	public String getExtension() {
    	final String fileName = FileUtils.getNameFromPath(downloadLink);
		return FileUtils.getFileExtension(fileName);
	}

	/**
	 * Extension handling: "abc" has an empty extension and becomes "abc.ibe"; a name ending in
	 * omf1 has that extension stripped and ".epub" appended; any other extension leaves the name
	 * as it is.
	 */
	public String getLocalName() {
		String name = FileUtils.getNameFromPath(downloadLink);
		final String extension = getExtension();
		if (TextUtils.isEmpty(extension)) {
			name += ".ibe";
		} else if ("omf1".equals(extension)) {
			name = FileUtils.stripFileExtension(name) + ".epub";
		}
		return name;
	}

}
