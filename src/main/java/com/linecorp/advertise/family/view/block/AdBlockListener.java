/*
 * Callback for a confirmed block; true hides the whole account, false only this ad.
 */
package com.linecorp.advertise.family.view.block;

public interface AdBlockListener {
    void onBlockChanged(boolean hideAccount);
}
