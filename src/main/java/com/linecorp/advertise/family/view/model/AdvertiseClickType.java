/*
 * Identifies which part of an ad received a click, for click handling and tracking.
 */
package com.linecorp.advertise.family.view.model;

public enum AdvertiseClickType {
    ENTIRE,
    TITLE,
    DESCRIPTION,
    IMAGE,
    VIDEO,
    THUMBNAIL,
    ICON,
    ADVERTISER,
    BUTTON
}
