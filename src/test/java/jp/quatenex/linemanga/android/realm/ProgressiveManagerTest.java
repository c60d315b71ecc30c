/*
 * Checks that ProgressiveManager stores a periodic reading position and an indies read index, each
 * keyed by product id, and that a later save for the same product replaces the earlier one. Every
 * save and load uses a new manager, so the values must come back from storage.
 */
package jp.quatenex.linemanga.android.realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;

import jp.quatenex.linemanga.android.realm.object.IndiesReadingData;
import jp.quatenex.linemanga.android.realm.object.PeriodicReadingData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ProgressiveManagerTest {

    @Test
    public void readingPositionsSurviveReopenAndALaterSaveReplacesThem() {
        Context context = RuntimeEnvironment.getApplication();
        PeriodicReadingData periodic = new PeriodicReadingData();
        periodic.setProductId("p1");
        periodic.setBookId("b2");
        periodic.setPageIndex(7);
        periodic.setScrollY(340);
        new ProgressiveManager().savePeriodicReadingData(context, periodic);
        IndiesReadingData indies = new IndiesReadingData();
        indies.setProductId("i1");
        indies.setBookId("ib1");
        indies.setReadIndex(4);
        new ProgressiveManager().saveIndiesReadingData(context, indies);
        // Saving creates progressive.rlmdb in the app's files directory.
        assertTrue(new File(context.getFilesDir(), "progressive.rlmdb").exists());

        PeriodicReadingData loaded = new ProgressiveManager().loadPeriodicReadingData(context, "p1");
        assertEquals("b2", loaded.getBookId());
        assertEquals(7, loaded.getPageIndex());
        assertEquals(340, loaded.getScrollY());
        assertEquals(4, new ProgressiveManager().loadIndiesReadingData(context, "i1").getReadIndex());
        // A product id that was never saved loads as null.
        assertNull(new ProgressiveManager().loadPeriodicReadingData(context, "p9"));

        periodic.setBookId("b3");
        periodic.setPageIndex(1);
        // The same object is changed and saved again under p1, and the next load gives the new
        // book id and page.
        new ProgressiveManager().savePeriodicReadingData(context, periodic);
        loaded = new ProgressiveManager().loadPeriodicReadingData(context, "p1");
        assertEquals("b3", loaded.getBookId());
        // The page set through setPageIndex is read back through getPage.
        assertEquals(1, loaded.getPage());
    }
}
