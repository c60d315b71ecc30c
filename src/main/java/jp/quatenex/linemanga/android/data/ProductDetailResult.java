/*
 * Holds a product-detail API response whose nested result carries a product; it counts as valid
 * only when the inherited check passes and the result is non-null.
 */
package jp.quatenex.linemanga.android.data;

import jp.quatenex.linemanga.android.network.ApiResponse;

public class ProductDetailResult extends ApiResponse {
    private Result result;

    public Result getResult() {
        return result;
    }

    public boolean hasResult() {
        return result != null;
    }

    @Override
    public boolean isValid() {
        return super.isValid() && hasResult();
    }

    public static class Result {
        private Product product;

        /**
         * isValid checks only that result exists, so callers must still handle a null product
         * here.
         */
        public Product getProduct() {
            return product;
        }
    }
}
