/*
 * Checks isVisibleEnough on a view laid out at 200 by 100: a visible rectangle passes only when
 * its width and its height each reach the given percent of the view's.
 */
package com.linecorp.advertise.family.delivery.client.support;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ViewabilityTrackerTest {

    @Test
    public void eachSideMustShowItsShareOfTheView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View ad = new View(activity);
        // layout sets the bounds directly, with no measure pass needed.
        ad.layout(0, 0, 200, 100);
        ViewabilityTracker tracker = new ViewabilityTracker(activity, ad, new Handler(Looper.getMainLooper()));

        // Worked numbers: 100 by 50 is only a quarter of the area, yet it passes at 50 because
        // each side is exactly half.
        assertTrue(tracker.isVisibleEnough(new Rect(0, 0, 100, 50), 50));
        // 99 is one pixel short of half of 200.
        assertFalse(tracker.isVisibleEnough(new Rect(0, 0, 99, 100), 50));
        assertFalse(tracker.isVisibleEnough(new Rect(0, 0, 200, 49), 50));
        assertTrue(tracker.isVisibleEnough(new Rect(0, 0, 200, 100), 100));
        // With no rectangle the answer is false, even at 0 percent.
        assertFalse(tracker.isVisibleEnough(null, 0));
    }
}
