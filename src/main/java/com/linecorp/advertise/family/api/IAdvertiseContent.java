package com.linecorp.advertise.family.api;

/**
 * Advertise content interface
 */
public interface IAdvertiseContent {

    /**
     * Returns the advertise content.
     *
     */
    public String getContent();

}
