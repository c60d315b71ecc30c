/*
 * Outcome of SubscriptionTask, holding the subscription state that was requested.
 */
package jp.quatenex.linemanga.android.fragment;

public class TaskResult {
    public boolean subscribed;

    public TaskResult(boolean subscribed) {
        this.subscribed = subscribed;
    }
}
