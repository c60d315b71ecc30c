package com.linecorp.advertise.family.view;

import jp.quatenex.toybox.drawablefactory.e;
import jp.quatenex.toybox.drawablefactory.j;
import jp.quatenex.toybox.drawablefactory.l;

/**
 * Gives a no-op default for the failure callback so subclasses can override only the success
 * callback.
 */
public abstract class ImageLoadAdapter implements j {
    @Override
    public void a(l bitmapCache, e factoryDrawable, Exception exception) {
    }
}
