/*
 * Fills a cache directory until creating one more entry triggers a trim, then checks what is left.
 * The directory starts with 498 files whose modification times rise with their index and one .tmp
 * file older than all of them. After the new entry is created the trim runs in the background, so
 * the test polls the file count before asserting. Once it finishes, old0 to old148 are gone and
 * 350 cache files remain, while the new entry and the .tmp file both survive.
 */
package jp.quatenex.toybox.download2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import java.io.File;

import jp.quatenex.toybox.LibraryInitializer;
import jp.quatenex.toybox.util.io.IoUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrimmableFileCacheTest {

    @Test
    public void reachingTheCapacityDeletesTheOldestThirtyPercentButNoDownloadInProgress() throws Exception {
        LibraryInitializer.initialize((Application) RuntimeEnvironment.getApplication());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        TrimmableFileCache<Object> cache = new TrimmableFileCache<Object>("toybox/trim");
        // A zero interval removes the trim's waits, so the short poll below is enough for it to
        // finish.
        cache.trimState.sleepInterval = 0;
        File dir = cache.getDirectory();
        for (int i = 0; i < 498; i++) {
            File file = new File(dir, "old" + i);
            file.createNewFile();
            // Times rise by one second per index, so old0 is the oldest and old497 the newest of
            // these files.
            file.setLastModified(1000000L + i * 1000L);
        }
        File inProgress = new File(dir, "partial.tmp");
        inProgress.createNewFile();
        // The partial file is older than every other file, so its survival shows that in-progress
        // files are left alone, not merely spared for being recent.
        inProgress.setLastModified(1000L);

        assertEquals(0, cache.getStorageState());
        // The count of 499 includes the 498 old files and the .tmp file.
        assertEquals(499, cache.trimState.getFileCount());

        String url = "http://127.0.0.1/page500.png";
        cache.getPartialFile(url).createNewFile();
        File newest = cache.createFile(url, null);
        assertEquals(0, cache.getStorageState());

        // Polls up to 100 times at 50 ms, stopping as soon as the count is down to 350.
        for (int i = 0; i < 100 && dir.listFiles(new IoUtil.CacheFileFilter()).length > 350; i++) {
            Thread.sleep(50);
        }
        assertEquals(350, dir.listFiles(new IoUtil.CacheFileFilter()).length);
        assertFalse(new File(dir, "old148").exists());
        assertTrue(new File(dir, "old149").exists());
        assertTrue(newest.exists());
        assertTrue(inProgress.exists());
    }
}
