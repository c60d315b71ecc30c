/*
 * Stores a per-key sort flag as a JSON list in preferences, read and written with Gson. Every call
 * loads the whole list from the sort_order_list preference. setSortOrder updates or appends the
 * matching entry and writes the list back through PrefUtils. A flag of 0 means descending and 1
 * ascending, as setSortOrder assigns them.
 */
package jp.quatenex.linemanga.android.utils;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.linemanga.android.setting.AppConfig;

public class SortOrderUtil {

    /**
     * Returns true only when the key has a stored flag of 0 (descending). A null context, empty
     * key, missing list or unknown key all give false; for example, after setSortOrder(ctx, "k",
     * false) it returns false for "k".
     */
    public static boolean isSortOrderSet(Context context, String key) {
        if (context == null || TextUtils.isEmpty(key)) return false;
        List<SortOrder> sortOrders = loadSortOrders(context);
        if (sortOrders != null && sortOrders.size() > 0) {
            for (SortOrder o : sortOrders) {
                if (key.equals(o.key)) {
                    return o.orderFlag == 0;
                }
            }
        }
        return false;
    }

    /**
     * Returns without writing if an entry with the key already holds the new flag. Otherwise each
     * entry with this key is updated, or a new entry is appended when none exists, and the full
     * list is saved.
     */
    public static void setSortOrder(Context context, String key, boolean isDescending) {
        if (context == null || TextUtils.isEmpty(key)) return;
        int newValue = isDescending ? 0 : 1;
        boolean foundKey = false;
        List<SortOrder> sortOrders = loadSortOrders(context);
        if (sortOrders == null) {
            sortOrders = new ArrayList<>();
        }
        if (sortOrders.size() > 0) {
            for (SortOrder o : sortOrders) {
                if (key.equals(o.key)) {
                    if (newValue == o.orderFlag) {
                        return;
                    }
                    else {
                        foundKey = true;
                        o.orderFlag = newValue;
                    }
                }
            }
        }
        if (!foundKey) {
            SortOrder o = new SortOrder();
            o.orderFlag = newValue;
            o.key = key;
            sortOrders.add(o);
        }
        try {
            Gson gson = new Gson();
            String orderListJson = gson.toJson(new SortOrderList(sortOrders));
            PrefUtils.getInstance(context).setSortOrderList(orderListJson);
        } catch (Exception e) {
            if (AppConfig.debugEnabled) e.printStackTrace();
        }
    }

    /**
     * Returns null, not an empty list, for a missing or empty preference, unparsable JSON or a
     * JSON null document, so callers must null-check.
     */
    private static List<SortOrder> loadSortOrders(Context context) {
        String json = PrefUtils.getInstance(context).preferences.getString("sort_order_list", "");
        if (TextUtils.isEmpty(json)) return null;
        Gson gson = new Gson();
        try {
            SortOrderList orderKey = gson.fromJson(json, SortOrderList.class);
            if (orderKey != null)
                return orderKey.orders;
        } catch (Exception e) {
            if (AppConfig.debugEnabled) e.printStackTrace();
        }
        return null;
    }

    /**
     * Gson serialises this wrapper, so the stored JSON is an object with an orders array of key
     * and orderFlag pairs.
     */
    static class SortOrderList {
        SortOrderList(List<SortOrderUtil.SortOrder> orders) {
            this.orders = orders;
        }
        List<SortOrder> orders;
    }

    static class SortOrder {
        String key;
        int orderFlag;
    }
}
