/*
 * Fetches one page of the user's groups through an authenticated GET, with start and display
 * appended as query parameters. Any status other than 200 throws a SERVER_ERROR that carries the
 * status and the parsed server error, which the base class checks for token failures. A 200 body
 * is read for its paging counts and a "groups" array, each entry becoming a Group.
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
import jp.elvivan.android.sdk.model.Group;
import jp.elvivan.android.sdk.model.Groups;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GroupsRequest extends BaseHttpRequest<Groups> {
    @Override
    protected String buildUrl(ApiRequest request) {
        // Example: start 1 and display 20 append "?start=1&display=20" to the base URL.
        return new StringBuilder(super.buildUrl(request))
                .append("?start=").append(request.start)
                .append("&display=").append(request.display)
                .toString();
    }

    protected GroupsRequest(final SSLSocketFactory sslSocketFactory) {
        super(true, sslSocketFactory);
    }

    @Override
    protected void writeRequest(HttpURLConnection conn, ApiRequest request, RequestFuture<Groups> future) throws Exception {
        conn.setRequestMethod("GET");
        // No request body, so the connection is opened right after the method is set.
        conn.setDoOutput(false);
        BaseHttpRequest.connect(conn);
    }

    @Override
    protected Groups parseResponse(HttpURLConnection conn) throws Exception {
        if (200 != conn.getResponseCode()) {
            throw new LineSdkApiException(LineSdkApiError.SERVER_ERROR,
                    conn.getResponseCode(), BaseHttpRequest.parseServerError(conn));
        }

        JSONObject json = JsonHelper.readJson(conn);
        // Fields missing from the body default to 0 through optInt.
        int count = json.optInt("count");
        int display = json.optInt("display");
        int start = json.optInt("start");
        int total = json.optInt("total");
        List<Group> groups = new ArrayList<Group>();
        JSONArray groupsArray = json.optJSONArray("groups");
        // An absent or empty "groups" array leaves the list empty rather than null.
        if (null != groupsArray && groupsArray.length() > 0) {
            final int groupsLength = groupsArray.length();
            for (int i = 0; i < groupsLength; ++i) {
                // An entry that is not an object throws JSONException, which reaches the caller as
                // ILLEGAL_RESPONSE.
                JSONObject groupsJson = groupsArray.getJSONObject(i);
                String mid = groupsJson.optString("mid");
                String name = groupsJson.optString("name");
                String pictureUrl = groupsJson.optString("pictureUrl");
                groups.add(new Group(mid, name, pictureUrl));
            }
        }
        // Arguments go in the order count, start, display, total.
        return new Groups(count, start, display, total, groups);
    }
}
