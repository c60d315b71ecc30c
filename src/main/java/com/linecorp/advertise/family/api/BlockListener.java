/*
 * Declares an empty public listener interface with no methods to implement.
 */
package com.linecorp.advertise.family.api;

public interface BlockListener {
}
