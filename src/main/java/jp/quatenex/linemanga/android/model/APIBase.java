/*
 * Holds the Context and one APIClient built from it for API model subclasses, which reach both
 * through protected getters; abortGet cancels the client and closeGet only clears its
 * currentRequest reference.
 */
package jp.quatenex.linemanga.android.model;

import android.content.Context;

import jp.quatenex.linemanga.android.utils.APIClient;

public class APIBase {
    private APIClient mClient;
    private Context mContext;
    public APIBase(Context context) {
        mContext = context;
        mClient = new APIClient(mContext);
    }

    public void abortGet() {
        if (mClient != null) {
            mClient.cancel();
        }
    }
    
    public void closeGet() {
        if (mClient != null) {
            mClient.currentRequest = null;
        }
    }
    
    protected APIClient getAPIClient() {
        return mClient;
    }
    
    protected Context getContext() {
        return mContext;
    }
}
