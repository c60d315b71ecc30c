/*
 * Holds a user's paid, bonus and total coin counts as the strings read from JSON, plus an optional
 * bonus-coin expiry date. setFromJSON loads and validates them. The int getters parse the strings
 * again on every call, and getFixedBonusCoinLimit moves the expiry to the last second of its day.
 */
package jp.quatenex.linemanga.android.data;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import jp.quatenex.linemanga.android.exception.InvalidResponseException;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.utils.DateFormatUtils;
import jp.quatenex.linemanga.android.utils.GmtPlusNineDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class CoinData implements Serializable {

    private static final long serialVersionUID = 8533123537641222345L;

    public String bonus_coin;
    public String paid_coin;
    public String total_coin;
    private Date bonusCoinLimit;

    /**
     * A missing coin key makes getString throw JSONException. A non-numeric value makes the
     * getters throw, and that is turned into InvalidResponseException. The three strings are
     * assigned before the check, so they keep the bad values when it fails.
     */
    public void setFromJSON(JSONObject root) throws JSONException, InvalidResponseException {
        paid_coin = root.getString("paid_coin");
        bonus_coin = root.getString("bonus_coin");
        total_coin = root.getString("total_coin");

        // Make sure every coin value is a parsable number
        try {
            getPaidCoin();
            getBonusCoin();
            getTotalCoin();
        } catch (Exception e) {
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }

            throw new InvalidResponseException();
        }

        if (root.has("bonus_coin_limit") && !root.isNull("bonus_coin_limit")) {
            bonusCoinLimit = DateFormatUtils.parse(root.getString("bonus_coin_limit"));
        }
    }

    public int getPaidCoin() {
        return Integer.parseInt(paid_coin);
    }

    public int getBonusCoin() {
        return Integer.parseInt(bonus_coin);
    }

    public int getTotalCoin() {
        return Integer.parseInt(total_coin);
    }

    public Date getFixedBonusCoinLimit() {
        if (bonusCoinLimit != null) {
            Calendar newDate = Calendar.getInstance();
            newDate.setTimeZone(GmtPlusNineDateFormat.TIME_ZONE);
            newDate.setTime(bonusCoinLimit);

            // The fields are set in the zone GmtPlusNineDateFormat.TIME_ZONE, which was set before
            // setTime, and milliseconds are kept. Example: an expiry at 10:15:30.250 in that zone
            // becomes 23:59:59.250 on the same day.
            newDate.set(Calendar.HOUR_OF_DAY, 23);
            newDate.set(Calendar.MINUTE, 59);
            newDate.set(Calendar.SECOND, 59);

            return newDate.getTime();
        }

        return null;
    }
}
