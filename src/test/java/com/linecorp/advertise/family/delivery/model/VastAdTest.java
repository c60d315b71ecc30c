/*
 * Parses one VAST 3.0 inline ad and checks what it yields. Tracking events are split into
 * percentages, 0 for start, 50 for midpoint and 100 for complete, sorted, and time offsets with
 * their own URLs. The impression, pause, click-through and media file are read as well. Indented
 * input gives the same ad, and AdEventTracker picks the URLs for a playtime or click event.
 */
package com.linecorp.advertise.family.delivery.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VastAdTest {
    private static final String VAST = "<VAST version=\"3.0\"><Ad><InLine>"
            + "<AdTitle>Trailer</AdTitle><Impression><![CDATA[http://t/imp]]></Impression>"
            + "<Creatives><Creative><Linear><Duration>00:00:30</Duration><TrackingEvents>"
            + "<Tracking event=\"complete\">http://t/100</Tracking>"
            + "<Tracking event=\"start\">http://t/0</Tracking>"
            + "<Tracking event=\"progress\" offset=\"00:00:05.000\">http://t/5s</Tracking>"
            + "<Tracking event=\"midpoint\">http://t/50</Tracking>"
            + "<Tracking event=\"pause\">http://t/pause</Tracking>"
            + "</TrackingEvents><VideoClicks><ClickThrough>http://land</ClickThrough>"
            + "<ClickTracking>http://t/click?at=[CONTENTPLAYHEAD]</ClickTracking></VideoClicks>"
            + "<MediaFiles><MediaFile type=\"video/mp4\" width=\"640\" height=\"360\">http://v/360.mp4</MediaFile>"
            + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";

    @Test
    public void trackingEventsAreKeyedAndSorted() {
        VastAd vast = new VastAd(VAST);
        // The XML lists complete before start, yet the array is ascending, so the parser sorts;
        // the pause event is not a progress point.
        assertArrayEquals(new int[] {0, 50, 100}, vast.progressPercents);
        // The offset 00:00:05.000 comes out as 5, the same key that progressOffsetUrls uses.
        assertArrayEquals(new int[] {5}, vast.offsetMillis);
        assertEquals("http://t/5s", vast.progressOffsetUrls.get(5));
        assertEquals("http://v/360.mp4", vast.getMediaUrl());
        // The height comes from the MediaFile's height attribute.
        assertEquals(360, vast.getMediaHeight());
        assertEquals("http://t/imp", vast.impressionUrls.get(0));
        assertEquals("http://t/pause", vast.pauseUrl);
        assertEquals("http://land", vast.clickThroughUrl);
    }

    @Test
    public void indentedXmlReadsAsTheSameAd() {
        // the layout break after each closing tag is text that belongs to no element
        VastAd vast = new VastAd(VAST.replace("><", ">\n  <"));
        // The replace also splits "><![CDATA[", putting whitespace around the impression's CDATA,
        // yet the URL must come out exactly, so that text is trimmed or ignored.
        assertArrayEquals(new int[] {0, 50, 100}, vast.progressPercents);
        assertEquals(java.util.List.of("http://t/imp"), vast.impressionUrls);
        assertEquals("http://land", vast.clickThroughUrl);
        assertEquals("http://v/360.mp4", vast.getMediaUrl());
    }

    @Test
    public void videoEventsPickTheirUrlsWithThePlayheadFilledIn() throws Exception {
        AdvertiseContent content = new AdvertiseContent(new org.json.JSONObject()
                .put("uaid", "v1").put("vdo", new org.json.JSONObject().put("vast", VAST)), "r", 0L, 0L);
        // "5s" picks the URL tracked at the 5-second offset, and "50p" the one at 50 percent.
        assertEquals(java.util.List.of("http://t/5s"),
                new AdEventTracker(content, AdTrackingType.VIDEO, VideoEvent.PLAYTIME, "5s", null, 0).urls);
        assertEquals(java.util.List.of("http://t/50"),
                new AdEventTracker(content, AdTrackingType.VIDEO, VideoEvent.PLAYTIME, "50p", null, 0).urls);
        AdEventTracker click = new AdEventTracker(content, AdTrackingType.CLICK, null, null,
                com.linecorp.advertise.family.view.model.AdvertiseClickType.VIDEO, 75);
        // Worked numbers: 75 s is 1 min 15 s, so [CONTENTPLAYHEAD] becomes 00:01:15.000, and the
        // colons are URL-encoded as %3A.
        assertEquals(java.util.List.of("http://t/click?at=00%3A01%3A15.000"), click.urls);
    }
}
