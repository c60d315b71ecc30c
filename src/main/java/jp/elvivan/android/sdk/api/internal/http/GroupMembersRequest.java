/*
 * Fetches one page of group members through an authenticated GET. The page is chosen by start and
 * display query parameters appended to the base URL. A non-200 status becomes a SERVER_ERROR that
 * carries the status code and any parsed server error. A 200 body is read for its paging counts
 * and a "contacts" array, which is turned into a list of GroupMember objects.
 */
package jp.elvivan.android.sdk.api.internal.http;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

import jp.elvivan.android.sdk.api.internal.ApiRequest;
import jp.elvivan.android.sdk.api.internal.RequestFuture;
import jp.elvivan.android.sdk.exception.LineSdkApiError;
import jp.elvivan.android.sdk.exception.LineSdkApiException;
import jp.elvivan.android.sdk.model.GroupMember;
import jp.elvivan.android.sdk.model.GroupMembers;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GroupMembersRequest extends BaseHttpRequest<GroupMembers> {
    @Override
    protected String buildUrl(ApiRequest request) {
        // Example: start 1 and display 20 append "?start=1&display=20" to the URL from UrlBuilder.
        return new StringBuilder(super.buildUrl(request))
                .append("?start=").append(request.start)
                .append("&display=").append(request.display)
                .toString();
    }

    protected GroupMembersRequest(final SSLSocketFactory sslSocketFactory) {
        super(true, sslSocketFactory);
    }

    @Override
    protected void writeRequest(HttpURLConnection conn, ApiRequest request, RequestFuture<GroupMembers> future) throws Exception {
        conn.setRequestMethod("GET");
        // A GET sends no body; connect is called directly, with nothing written.
        conn.setDoOutput(false);
        BaseHttpRequest.connect(conn);
    }

    @Override
    protected GroupMembers parseResponse(HttpURLConnection conn) throws Exception {
        // The status code passed here lets BaseHttpRequest.execute tell a 401 token failure from
        // other server errors.
        if (200 != conn.getResponseCode()) {
            throw new LineSdkApiException(LineSdkApiError.SERVER_ERROR,
                    conn.getResponseCode(), BaseHttpRequest.parseServerError(conn));
        }
        JSONObject json = JsonHelper.readJson(conn);
        // optInt yields 0 for a missing or non-numeric field, so an absent count does not fail the
        // parse.
        int count = json.optInt("count");
        int display = json.optInt("display");
        int start = json.optInt("start");
        int total = json.optInt("total");
        List<GroupMember> groupMembers = new ArrayList<GroupMember>();
        JSONArray groupsArray = json.optJSONArray("contacts");
        // A missing or empty "contacts" array yields an empty list, never null.
        if (null != groupsArray && groupsArray.length() > 0) {
            final int groupsLength = groupsArray.length();
            for (int i = 0; i < groupsLength; ++i) {
                // A non-object entry throws JSONException, which the base class reports as
                // ILLEGAL_RESPONSE.
                JSONObject groupMemberJson = groupsArray.getJSONObject(i);
                String mid = groupMemberJson.optString("mid");
                String name = groupMemberJson.optString("displayName");
                String pictureUrl = groupMemberJson.optString("pictureUrl");
                String statusMessage = groupMemberJson.optString("statusMessage");
                groupMembers.add(new GroupMember(mid, name, pictureUrl, statusMessage));
            }
        }
        // Constructor order is count, start, display, total, unlike the order the fields were
        // read.
        return new GroupMembers(count, start, display, total, groupMembers);
    }
}
