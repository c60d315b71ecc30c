/*
 * Keeps one eagerly created shared instance that stores an x/y position, which starts at zero and
 * is replaced as a pair only through setPosition.
 */
package com.talbeza.android.nfbookreader.scalescroll;

public class ComicManager {
    private float                  posX;
    private float                  posY;

    private static ComicManager instance;

    static {
        instance = new ComicManager();
    }

    public static ComicManager getInstance() {
        return instance;
    }

    private ComicManager() {
        this.posX = 0.0f;
        this.posY = 0.0f;
    }

    public final void setPosition(final float posX, final float posY) {
        this.posX = posX;
        this.posY = posY;
    }
}
