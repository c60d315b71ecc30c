/*
 * Checks that AccessReadingManager persists per-book table-of-contents entries, a reading
 * position, a float setting and a book-keyed setting pair. Everything is written through one
 * instance and read back through a fresh one. The case then checks that removing an entry and
 * resetting all reading data clear the per-book state, while the float setting stays.
 */
package jp.quatenex.linemanga.android.realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.List;

import jp.quatenex.linemanga.android.epub.EpubTocInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AccessReadingManagerTest {

    @Test
    public void novelBookmarksPositionAndSettingsSurviveReopen() {
        Context context = RuntimeEnvironment.getApplication();
        AccessReadingManager manager = new AccessReadingManager();
        manager.addToc(context, "b1", new EpubTocInfo(3, null, "p3.xhtml", 0));
        // The same page is added twice, and the repeat is expected to be dropped; that is why
        // three adds give two entries below.
        manager.addToc(context, "b1", new EpubTocInfo(3, null, "p3.xhtml", 0));
        manager.addToc(context, "b1", new EpubTocInfo(9, null, "p9.xhtml", 0));
        manager.setReadingData(context, "b1", "epubcfi(/6/4)");
        manager.setFloatSetting(context, 1.5f);
        manager.saveSettingPair(context, "b1", "k1");

        // A new instance has to read the stored data, so the checks below prove persistence rather
        // than an in-memory cache.
        AccessReadingManager reopened = new AccessReadingManager();
        List<EpubTocInfo> tocList = reopened.getTocList(context, "b1");
        assertEquals(2, tocList.size());
        assertEquals("p9.xhtml", tocList.get(1).pageUrl);
        assertEquals("epubcfi(/6/4)", reopened.getReadingData(context, "b1"));
        assertEquals(1.5f, reopened.getFloatSetting(context), 0f);
        assertEquals("k1", reopened.getSettingValueIfMatch(context, "b1"));
        // The setting pair only answers for the book it was saved with; asking for b2 gives null.
        assertNull(reopened.getSettingValueIfMatch(context, "b2"));

        reopened.removeToc(context, "b1", "p3.xhtml");
        assertEquals(1, reopened.getTocList(context, "b1").size());
        reopened.resetAllReading(context);
        assertNull(reopened.getReadingData(context, "b1"));
        assertTrue(reopened.getTocList(context, "b1").isEmpty());
        // resetAllReading clears positions and entries but is expected to leave the float setting
        // at 1.5.
        assertEquals(1.5f, reopened.getFloatSetting(context), 0f);
    }
}
