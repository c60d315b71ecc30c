/*
 * Runs on a loader thread to fetch the invitation-code URL through InvitationCodeAPI, and wraps
 * the outcome in an AsyncResult. A valid result goes into data. Any exception, including the
 * InvalidResponseException raised for an invalid result, goes into error instead.
 * InvitationCodeLoaderCallbacks creates the loader and receives its result.
 */
package jp.quatenex.linemanga.android.fragment;

import android.content.Context;

import jp.quatenex.linemanga.android.data.InvitationCodeResult;
import jp.quatenex.linemanga.android.exception.InvalidResponseException;
import jp.quatenex.linemanga.android.task.AsyncResult;
import jp.quatenex.linemanga.android.loader.SimpleAsyncTaskLoader;
import jp.quatenex.linemanga.android.model.InvitationCodeAPI;
import jp.quatenex.linemanga.android.setting.AppConfig;

public class InvitationCodeFragment$InvitationCodeLoader extends SimpleAsyncTaskLoader<AsyncResult<InvitationCodeResult>> {
    public InvitationCodeFragment$InvitationCodeLoader(final Context context) {
        super(context);
    }

    @Override
    public AsyncResult<InvitationCodeResult> loadInBackground() {
        return loadInvitationCode();
    }

    private AsyncResult<InvitationCodeResult> loadInvitationCode() {
        InvitationCodeAPI api = new InvitationCodeAPI(getContext());
        AsyncResult<InvitationCodeResult> asyncResult = new AsyncResult<>();
        try {
            InvitationCodeResult invitationCodeResult = api.getInvitationCodeUrl();
            if (invitationCodeResult.isValid()) {
                asyncResult.data = invitationCodeResult;
            } else {
                // Throwing here sends an invalid response down the same catch path as a request
                // failure, so the receiver only has to check error.
                throw new InvalidResponseException();
            }
        } catch (Exception e) {
            asyncResult.error = e;
            reloadPending = true;
            // Stack traces are printed only when AppConfig.debugEnabled is set.
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
        }
        return asyncResult;
    }
}
