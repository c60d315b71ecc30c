/*
 * Shows a product fetched by the product detail API and releases the activity's pending request. A
 * periodic product opens a PeriodicProductDetailFragment, either shown full screen or added as a
 * fragment depending on fullScreen. Any other product goes to openProductDetail with fromBanner
 * and fullScreen. Both outcomes hide the progress dialog and set activity.productApi to null.
 */
package jp.quatenex.linemanga.android;

import jp.quatenex.linemanga.android.api.ProductDetailResponse;
import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.fragment.PeriodicProductDetailFragment;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;

class ProductDetailCallback extends DefaultErrorApiCallback {
	
	final LineMangaMainActivity activity;
	final boolean fullScreen;
	final boolean fromBanner;
	
	
	ProductDetailCallback(LineMangaMainActivity activity, boolean fullScreen, boolean fromBanner) {
		this.activity = activity;
		this.fullScreen = fullScreen;
		this.fromBanner = fromBanner;
	}


	@Override
	public void success(ApiResponse response) {
		ProductDetailResponse productResponse = (ProductDetailResponse) response;
		super.success(productResponse);

		Product product = productResponse.getResult().getProduct();
		// A null product, or a response arriving while the activity is not resumed, opens nothing.
		// The cleanup below still runs in both cases.
		if (product != null && activity.resumed) {

			if (product.is_periodic) {
				PeriodicProductDetailFragment periodicProductDetailFragment = PeriodicProductDetailFragment.newInstanceForProduct(product);
				if (fullScreen) {
					activity.showFragment(periodicProductDetailFragment, null);
				} else {
					LineMangaMainActivity.addFragment(activity, periodicProductDetailFragment);
				}
			} else {
				LineMangaMainActivity.openProductDetail(activity, product, fromBanner, fullScreen);
			}
		}
		
		activity.hideProgressDialog();
		activity.productApi = null;
	}


	@Override
	public void failure(ApiResponse response) {
		super.failure(response);
		activity.hideProgressDialog();
		activity.productApi = null;
	}

}
