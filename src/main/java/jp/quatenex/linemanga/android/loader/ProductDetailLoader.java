/*
 * Loads the product information for one product id through API in the background, and returns the
 * product or the caught exception in an AsyncResult.
 */
package jp.quatenex.linemanga.android.loader;

import android.content.Context;

import jp.quatenex.linemanga.android.task.AsyncResult;
import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.model.API;

public class ProductDetailLoader extends SimpleAsyncTaskLoader {
    
	private AsyncResult<Product> loadProductDetail() {
        final API api = new API(getContext());
        
        AsyncResult<Product> result = new AsyncResult<Product>();
        // On failure data stays unset, and the stack trace is printed whether or not
        // AppConfig.DEBUG is set.
        try {
            Product product = api.getProductInfo(productId);
            result.data = product;
        } catch (Exception e) {
        	result.error = e;
            e.printStackTrace();
        }
        return result;
	}
    
    @Override
    public Object loadInBackground() {
        return loadProductDetail();
    }

	protected ProductDetailLoader(Context context, String productId) {
		super(context);
		this.productId = productId;
	}

	/**
	 * The constructor sets this once and every background load reads it.
	 */
	private String productId;
}
