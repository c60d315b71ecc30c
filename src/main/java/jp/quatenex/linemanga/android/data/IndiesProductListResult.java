/*
 * Wraps an API list response whose result holds one page of IndiesProduct items plus paging data;
 * it counts as valid only when the base ApiResponse checks pass and a result object is present.
 */
package jp.quatenex.linemanga.android.data;

import java.util.ArrayList;

import jp.quatenex.linemanga.android.network.ApiResponse;
import lombok.Data;
import lombok.Getter;

@Getter
public class IndiesProductListResult extends ApiResponse {

    private Result result;

    @Data
    public static class Result {
        private int page;

        private boolean hasNext;

        private int rows;

        private ArrayList<IndiesProduct> products;

        /**
         * A null list and an empty list both count as having no products.
         */
        public boolean hasProducts() {
            return products != null && products.size() > 0;
        }
    }

    public boolean hasResult() {
        return result != null;
    }

    @Override
    public boolean isValid() {
        if (!super.isValid()) {
            return false;
        }

        if (!hasResult()) {
            return false;
        }

        return true;
    }

}
