/*
 * Subscribes to or unsubscribes from an indies product on a background thread. onPreExecute shows
 * progress. doInBackground calls SubscriptionAPI and keeps any exception in error rather than
 * throwing it. onPostExecute then runs on the main thread, reports the outcome and, on success,
 * re-requests the product detail.
 */
package jp.quatenex.linemanga.android.fragment;

import android.os.AsyncTask;
import android.widget.Toast;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.model.SubscriptionAPI;
import jp.quatenex.linemanga.android.utils.Utils;

class IndiesProductFragment$SubscriptionTask extends AsyncTask<IndiesProductFragment$TaskParam, Object, IndiesProductFragment$TaskResult> {
    /**
     * Set only by doInBackground; when it is non-null, onPostExecute shows it instead of a toast.
     */
    private Exception error;
    final IndiesProductFragment fragment;

    IndiesProductFragment$SubscriptionTask(IndiesProductFragment indiesProductFragment) {
        this.fragment = indiesProductFragment;
    }

    @Override
    protected IndiesProductFragment$TaskResult doInBackground(IndiesProductFragment$TaskParam... params) {
        IndiesProductFragment$TaskResult result = null;
        try {
            // Exactly one TaskParam is expected; any other count lands in error through the catch
            // below.
            if (params == null || params.length != 1) {
                throw new IllegalArgumentException();
            }
            IndiesProductFragment$TaskParam param = params[0];

            SubscriptionAPI api = new SubscriptionAPI(this.fragment.getActivity());
            if (param.subscribe) {
                api.subscribeIndiesProduct(param.productId);
            } else {
                api.unsubscribeIndiesProduct(param.productId);
            }

            result = new IndiesProductFragment$TaskResult(param.subscribe);
        } catch (Exception e) {
            this.error = e;
        }
        return result;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.fragment.showProgress();
    }

    @Override
    protected void onPostExecute(IndiesProductFragment$TaskResult result) {
        super.onPostExecute(result);
        // Once the fragment is detached, no UI work runs here, not even hideProgress.
        if (this.fragment.isAdded()) {
            this.fragment.hideProgress();

            if (this.error != null) {
                Utils.showError(this.fragment.getActivity(), this.error);
            } else {
                // A null result counts as unsubscribed; when no exception is thrown, result is
                // always set.
                if (result == null || !result.subscribed) {
                    Toast.makeText(this.fragment.getActivity(), R.string.unsubscribed, 0).show();
                } else {
                    Toast.makeText(this.fragment.getActivity(), R.string.subscribed, 0).show();
                }
                // Re-requests the product detail unless a request is already pending, so the
                // subscribed flag and the button text are refreshed from the server.
                this.fragment.hideShowMoreButton();
                this.fragment.notifySubscriptionChanged();
            }
        }
    }
}
