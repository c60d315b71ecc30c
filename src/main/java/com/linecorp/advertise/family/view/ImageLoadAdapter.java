/*
 * Base load listener whose onFailed does nothing, so subclasses override only the callbacks they
 * need, and calling super.onFailed has no effect.
 */
package com.linecorp.advertise.family.view;

import jp.quatenex.toybox.drawablefactory.BitmapCache;
import jp.quatenex.toybox.drawablefactory.FactoryDrawable;
import jp.quatenex.toybox.drawablefactory.LoadListener;

public abstract class ImageLoadAdapter implements LoadListener {
    @Override
    public void onFailed(BitmapCache bitmapCache, FactoryDrawable factoryDrawable, Exception exception) {
    }
}
