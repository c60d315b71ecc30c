/*
 * Holds a width and height that the constructor sets once and that never change.
 */
package jp.quatenex.toybox.drawablefactory.util;

/**
 * 이미지의 크기.
 */
public final class Size {

    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
