/*
 * Holds one process-wide BitmapCache built by DrawableFactoryProvider; init must run before
 * getInstance, which returns null until then, and each init call replaces the earlier holder.
 */
package com.linecorp.advertise.family.delivery.client;

import com.linecorp.advertise.family.delivery.client.support.DrawableFactoryProvider;

import jp.quatenex.toybox.drawablefactory.BitmapCache;

public class ClientHolder {
    private static ClientHolder instance;
    public BitmapCache drawableFactory;

    public static void init() {
        instance = new ClientHolder();
    }

    private ClientHolder() {
        drawableFactory = DrawableFactoryProvider.createDrawableFactory();
    }

    public static ClientHolder getInstance() {
        return instance;
    }
}
