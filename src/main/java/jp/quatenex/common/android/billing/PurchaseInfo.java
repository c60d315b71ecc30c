package jp.quatenex.common.android.billing;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * What to buy and for whom. apiParam entries go to the shop's reservation as they are; a
 * consumable item can be bought again once consumed.
 */
public class PurchaseInfo {

    public String productId;
    public String userHash = "";
    public PG pg = PG.DEFAULT;
    public Locale locale = Locale.getDefault();
    public String appstoreLocation = "";
    public String returnParam = "";
    public String receiverUser = "";
    public String redirectUrl = "";
    public boolean consumable;
    public final Map<String, String> apiParam = new HashMap<String, String>();

    public void addApiParam(String key, String value) {
        apiParam.put(key, value);
    }

    @Override
    public String toString() {
        return "PurchaseInfo [productId=" + productId + ", pg=" + pg + ", consumable=" + consumable + ", apiParam=" + apiParam + "]";
    }
}
