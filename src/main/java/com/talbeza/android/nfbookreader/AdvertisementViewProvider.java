/*
 * Supplies a new View whenever updateAdvertisements creates an advertisement view.
 */
package com.talbeza.android.nfbookreader;

import android.view.View;

public interface AdvertisementViewProvider {
    View createView();
}
