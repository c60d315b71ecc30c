/*
 * Input for SubscriptionTask: the product id and whether to subscribe (true) or unsubscribe
 * (false).
 */
package jp.quatenex.linemanga.android.fragment;

class IndiesProductFragment$TaskParam {
    public boolean subscribe;
    public String productId;

    public IndiesProductFragment$TaskParam(String productId, boolean subscribe) {
        this.productId = productId;
        this.subscribe = subscribe;
    }
}
