/*
 * Marker interface extending EventListener that declares no methods.
 */
package com.talbeza.android.nfbookreader;

import java.util.EventListener;

public interface OutOfMemoryErrorHandler extends EventListener {
}
