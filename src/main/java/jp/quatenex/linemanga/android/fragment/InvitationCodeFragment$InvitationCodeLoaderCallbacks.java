/*
 * Connects InvitationCodeFragment's LoaderManager to the invitation-code loader, which
 * onCreateLoader builds on the fragment's activity. When loading finishes, an error is shown and
 * loader 1 is destroyed. A result is instead loaded into the fragment's webView as the invite-code
 * URL.
 */
package jp.quatenex.linemanga.android.fragment;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import jp.quatenex.linemanga.android.data.InvitationCodeResult;
import jp.quatenex.linemanga.android.task.AsyncResult;
import jp.quatenex.linemanga.android.utils.Utils;

public class InvitationCodeFragment$InvitationCodeLoaderCallbacks implements LoaderManager.LoaderCallbacks<AsyncResult<InvitationCodeResult>> {
    final InvitationCodeFragment fragment;

    public InvitationCodeFragment$InvitationCodeLoaderCallbacks(InvitationCodeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public Loader<AsyncResult<InvitationCodeResult>> onCreateLoader(final int id, final Bundle args) {
        return new InvitationCodeFragment$InvitationCodeLoader(fragment.getActivity());
    }

    @Override
    public void onLoadFinished(final Loader<AsyncResult<InvitationCodeResult>> loader, final AsyncResult<InvitationCodeResult> result) {
        if (result.hasError()) {
            Utils.showError(fragment.getActivity(), result.error);
            // Id 1 matches the initLoader call in InvitationCodeFragment. Destroying it makes a
            // later initLoader start a fresh load instead of redelivering this failed result.
            fragment.getLoaderManager().destroyLoader(1);
        } else {
            InvitationCodeResult invitationCodeResult = result.data;
            if (invitationCodeResult != null) {
                String inviteCodeUrl = invitationCodeResult.getResult().getInviteCodeUrl();
                fragment.webView.loadUrl(inviteCodeUrl);
            } else {
                // No error and no data still counts as a failure, so a generic error is shown.
                Utils.showDefaultError(fragment.getActivity());
            }
        }

    }

    /**
     * Nothing from the result is kept, so there is nothing to release.
     */
    @Override
    public void onLoaderReset(final Loader<AsyncResult<InvitationCodeResult>> loader) {

    }
}
