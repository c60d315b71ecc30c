/*
 * Checks when a rental's term counts as expired: a GMT+9 timestamp a minute past is expired, one
 * an hour ahead is not, and text that is no date is not treated as expired.
 */
package jp.quatenex.linemanga.android.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rental (fixed-term) expiry that the shelf and the viewer check before opening a book. */
@RunWith(RobolectricTestRunner.class)
public class ViewerUtilTest {

    @Test
    public void rentalExpiresWhenItsTermHasPassedInServerTime() {
        GmtPlusNineDateFormat format = new GmtPlusNineDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        long now = System.currentTimeMillis();
        // The one-minute and one-hour margins keep each case clear of the time spent between
        // formatting the term and checking it.
        assertTrue(ViewerUtil.isFixedTermExpired(format.format(new Date(now - 60000))));
        assertFalse(ViewerUtil.isFixedTermExpired(format.format(new Date(now + 3600000))));
        assertFalse(ViewerUtil.isFixedTermExpired("not a date"));
    }
}
