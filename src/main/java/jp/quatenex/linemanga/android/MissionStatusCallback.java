/*
 * Handles the mission status response for a BaseFragmentActivity. Both outcomes clear
 * statusRequestPending. On success, if the activity is not finishing, it shows mission events when
 * there are unread updates and then checks for new items. On failure it shows nothing.
 */
package jp.quatenex.linemanga.android;

import jp.quatenex.linemanga.android.api.MissionEventApi;
import jp.quatenex.linemanga.android.network.ApiCallback;
import jp.quatenex.linemanga.android.network.ApiResponse;

class MissionStatusCallback extends ApiCallback {

    final BaseFragmentActivity activity;

    MissionStatusCallback(BaseFragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void success(ApiResponse response) {
        MissionEventApi.MissionEventStatusResponse statusResponse = (MissionEventApi.MissionEventStatusResponse) response;
        super.success(statusResponse);

        // Cleared before the finishing check, so a closing activity is never left with a pending
        // flag set.
        activity.statusRequestPending = false;
        if (activity.isFinishing()) {
            return;
        }

        boolean hasUnreadUpdates = statusResponse.hasUnreadUpdates();
        activity.showMissionEvents(hasUnreadUpdates);

        if (hasUnreadUpdates) {
            activity.checkNewMissionItems();
        }
    }

    @Override
    public void failure(ApiResponse e) {
        super.failure(e);
        activity.statusRequestPending = false;
        if (!activity.isFinishing()) {
            activity.showMissionEvents(false);
        }
    }
}
