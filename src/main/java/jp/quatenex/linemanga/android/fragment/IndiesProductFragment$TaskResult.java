/*
 * Output of SubscriptionTask: whether the completed request was a subscribe.
 */
package jp.quatenex.linemanga.android.fragment;

class IndiesProductFragment$TaskResult {
    public boolean subscribed;

    public IndiesProductFragment$TaskResult(boolean subscribed) {
        this.subscribed = subscribed;
    }
}
