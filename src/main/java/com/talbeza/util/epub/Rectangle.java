/*
 * Mutable integer rectangle whose contains test includes the left and top edges but excludes right
 * and bottom.
 */
package com.talbeza.util.epub;

public class Rectangle {
    public int left;
    public int top;
    public int right;
    public int bottom;

    final boolean contains(int x, int y) {
        return (left <= x && x < right) && (top <= y && y < bottom);
    }
}
