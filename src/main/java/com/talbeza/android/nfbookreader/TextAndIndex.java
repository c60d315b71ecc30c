/*
 * Declares an empty final class with no fields or behavior.
 */
package com.talbeza.android.nfbookreader;

public final class TextAndIndex {
}
