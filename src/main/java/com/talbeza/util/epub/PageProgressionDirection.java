/*
 * Direction in which pages follow one another: left to right or right to left.
 */
package com.talbeza.util.epub;

public enum PageProgressionDirection {
    LEFT_TO_RIGHT,
    RIGHT_TO_LEFT
}
