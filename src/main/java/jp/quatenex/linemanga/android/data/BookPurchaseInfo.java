/*
 * Holds a book's purchase and fixed-term flags, read from an org.json object either at
 * construction or later through setFromJSON.
 */
package jp.quatenex.linemanga.android.data;

import org.json.JSONException;
import org.json.JSONObject;

public class BookPurchaseInfo {

    public boolean finOfPurchase;

    public boolean isPassedFixedTerm;
    public boolean isFixedTermBook;
    public String fixedTerm;

    public BookPurchaseInfo() {
    }

    public BookPurchaseInfo(JSONObject root) throws JSONException {

        setFromJSON(root);
    }

    /**
     * A key is copied only when it is present and not JSON null; otherwise the field keeps its
     * current value, which is false or null on a fresh instance. A value of the wrong type makes
     * the getter throw JSONException.
     */
    public void setFromJSON(JSONObject root) throws JSONException {

        if (root.has("fin_of_purchase") && !root.isNull("fin_of_purchase")) {
            finOfPurchase = root.getBoolean("fin_of_purchase");
        }

        if (root.has("is_passed_fixed_term") && !root.isNull("is_passed_fixed_term")) {
            isPassedFixedTerm = root.getBoolean("is_passed_fixed_term");
        }
        if (root.has("is_fixed_term_book") && !root.isNull("is_fixed_term_book")) {
            isFixedTermBook = root.getBoolean("is_fixed_term_book");
        }
        if (root.has("fixed_term") && !root.isNull("fixed_term")) {
            fixedTerm = root.getString("fixed_term");
        }

    }
}
