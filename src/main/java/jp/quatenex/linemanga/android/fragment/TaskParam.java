/*
 * Input for SubscriptionTask: the series id, and whether to subscribe (true) or unsubscribe
 * (false).
 */
package jp.quatenex.linemanga.android.fragment;

public class TaskParam {
    public boolean subscribe;
    public String webtoonsId;

    public TaskParam(String webtoonsId, boolean subscribe) {
        this.webtoonsId = webtoonsId;
        this.subscribe = subscribe;
    }
}
