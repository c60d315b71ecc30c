/*
 * Video playback events that AdEventTracker maps to VAST tracking URLs.
 */
package com.linecorp.advertise.family.delivery.model;

public enum VideoEvent
{
    IMPRESSION, VIEWABLE, PLAYTIME, MUTE, UNMUTE, PAUSE, RESUME, PLAY_EREXPAND, PLAY_ERCOLLAPSE, ERROR
}
