/*
 * Background task that subscribes to or unsubscribes from one webtoon series, using the single
 * TaskParam it is given. A background error is kept in a field and shown in onPostExecute. On
 * success a toast is shown, and the fragment reloads the series and its state.
 */
package jp.quatenex.linemanga.android.fragment;

import android.os.AsyncTask;
import android.widget.Toast;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.model.SubscriptionAPI;
import jp.quatenex.linemanga.android.utils.Utils;

public class SubscriptionTask extends AsyncTask<TaskParam, Void, TaskResult> {
    private Exception exception;
    final PeriodicWebtoonsFragment fragment;

    public SubscriptionTask(PeriodicWebtoonsFragment periodicWebtoonsFragment) {
        this.fragment = periodicWebtoonsFragment;
    }

    private TaskResult subscribe(TaskParam... taskParamArr) {
        try {
            // Exactly one parameter is required. Anything else becomes an exception and is handled
            // like an API failure.
            if (taskParamArr == null || taskParamArr.length != 1) {
                throw new IllegalArgumentException();
            }
            TaskParam taskParam = taskParamArr[0];
            SubscriptionAPI subscriptionAPI = new SubscriptionAPI(this.fragment.getActivity());
            if (taskParam.subscribe) {
                subscriptionAPI.subscribeWebtoons(taskParam.webtoonsId);
            } else {
                subscriptionAPI.unsubscribeWebtoons(taskParam.webtoonsId);
            }
            return new TaskResult(taskParam.subscribe);
        } catch (Exception e) {
            this.exception = e;
            return null;
        }
    }

    @Override
    protected TaskResult doInBackground(TaskParam... taskParamArr) {
        return subscribe(taskParamArr);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.fragment.showLoading();
    }

    @Override
    protected void onPostExecute(TaskResult taskResult) {
        super.onPostExecute(taskResult);
        // Nothing is shown if the fragment was detached while the request ran.
        if (this.fragment.isAdded()) {
            this.fragment.hideLoading();
            if (this.exception != null) {
                Utils.showError(this.fragment.getActivity(), this.exception);
                return;
            }
            if (taskResult == null || !taskResult.subscribed) {
                // Toast duration 0 is Toast.LENGTH_SHORT.
                Toast.makeText(this.fragment.getActivity(), R.string.unsubscribed, 0).show();
            } else {
                Toast.makeText(this.fragment.getActivity(), R.string.subscribed, 0).show();
            }
            // Reloading the series brings the subscribed flag and the button text back in line
            // with the server.
            this.fragment.loadWebtoon();
            this.fragment.refreshState();
        }
    }
}
