package jp.quatenex.linemanga.android.data;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A coin package on sale (api/coin/coin_list).
 */
public class CoinTableData {

    public String coinID;
    public int coin;
    public int freeCoin;
    public BigDecimal price;
    public String currency;
    /**
     * The row that leads to free coins instead of a package.
     */
    public boolean isBonusCoin;

    public void setFromJSON(JSONObject json) throws JSONException {
        coinID = json.getString("coin_id");
        coin = json.optInt("coin");
        freeCoin = json.optInt("free_coin");
        price = new BigDecimal(json.getString("price"));
        currency = json.optString("currency");
    }
}
