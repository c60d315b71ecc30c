/*
 * Handles the server's answer to a movie reward completion. Success clears rewardPending, shows a
 * toast and calls onRewardGranted. Failure clears the flag and, if the activity is alive, shows a
 * retry dialog whose OK button resends the same request.
 */
package jp.quatenex.linemanga.android;

import android.view.View;

import jp.quatenex.linemanga.android.dialog.CommonDialog;
import jp.quatenex.linemanga.android.network.ApiCallback;
import jp.quatenex.linemanga.android.network.ApiResponse;

class MovieRewardCompleteCallback extends ApiCallback<ApiResponse> {

    final BaseVideoRewardActivity activity;

    MovieRewardCompleteCallback(BaseVideoRewardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void success(ApiResponse response) {
        super.success(response);

        // Cleared before onRewardGranted runs, so the hook sees no request pending.
        activity.rewardPending = false;
        LineManga.getToastUtility().show(jp.linebd.lbdmanga.R.string.shorten_charge_completed);
        activity.onRewardGranted();
    }

    @Override
    public void failure(ApiResponse e) {
        super.failure(e);
        activity.rewardPending = false;
        if (!activity.isFinishing()) {
            CommonDialog.DialogBuilder duplicateErrorDialog = new CommonDialog.DialogBuilder(activity);
            duplicateErrorDialog.setMessageText(activity.getString(jp.linebd.lbdmanga.R.string.error_send_message_from_line))
                    .setOkText(activity.getString(jp.linebd.lbdmanga.R.string.retry)).setOkListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!activity.isFinishing()) {
                        // Ownership and the pending flag are checked again at click time, since
                        // either may change while the dialog is open. The retry gets a new
                        // callback, so a repeat failure opens another dialog.
                        if (activity.videoRewardManager == null || (activity.videoRewardManager.owner == null ? 0 : activity.videoRewardManager.owner.hashCode()) == activity.hashCode()) {
                            if (!activity.rewardPending) {
                                activity.rewardPending = true;
                                activity.timeShorteningApi.movieRewardComplete(activity.contentId, activity.productId).enqueue(
                                        new MovieRewardCompleteCallback(activity));
                            }
                        }
                    }

                }
            }).setCancelText(activity.getString(jp.linebd.lbdmanga.R.string.lm_cancel));

            // The builder's dialog is shown under the tag "CommonDialog".
            duplicateErrorDialog.dialog.show(activity.getSupportFragmentManager(), "CommonDialog");
        }
    }
}
