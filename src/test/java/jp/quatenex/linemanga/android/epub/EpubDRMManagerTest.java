package jp.quatenex.linemanga.android.epub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import jp.quatenex.linemanga.android.Screens;
import jp.quatenex.linemanga.android.utils.PrefUtils;
import jp.quatenex.linemanga.android.viewer.util.DrmUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A book's licence key, as the download stores it and the viewers check and read it. */
@RunWith(RobolectricTestRunner.class)
public class EpubDRMManagerTest {

    @BeforeClass
    public static void startBackend() {
        Screens.startBackend();
    }

    @Test
    public void licenceKeyIsStoredReadBackAndRemoved() {
        Context context = RuntimeEnvironment.getApplication();
        DrmUtils.storeDrmKey(context, "book-1", "00ff10ab");

        assertTrue(DrmUtils.checkDrmKey(context, "book-1"));
        assertFalse(DrmUtils.checkDrmKey(context, "book-2"));
        String userKey = PrefUtils.getInstance(context).getViewerUserKey();
        assertArrayEquals(new byte[] {0x00, (byte) 0xff, 0x10, (byte) 0xab},
                EpubDRMManager.getInstance().getDecryptedKey(context, "book-1", userKey));

        DrmUtils.removeDrmKey("book-1");
        assertFalse(DrmUtils.checkDrmKey(context, "book-1"));
    }
}
