/*
 * Kinds of ad event that AdEventTracker turns into a list of tracking URLs.
 */
package com.linecorp.advertise.family.delivery.model;

public enum AdTrackingType {
    IMPRESSION_1PX, IMPRESSION_100P, VIEWABLE, VIEWABLE_100P, VIEWABLE_VIDEO, CLICK, VIDEO, ADMUTE, ADVMUTE
}
