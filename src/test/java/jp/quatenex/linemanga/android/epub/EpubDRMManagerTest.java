/*
 * Exercises a book's stored licence key through two helpers that share one key store: DrmUtils
 * stores, checks and removes the key, and EpubDRMManager saves it under a licence key and decrypts
 * it back. The first test stores the key with DrmUtils and reads it through EpubDRMManager with
 * the viewer user key from PrefUtils. The second saves and reads with an explicit licence key.
 */
package jp.quatenex.linemanga.android.epub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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

    /**
     * Starts the backend once for the class, before either test runs.
     */
    @BeforeClass
    public static void startBackend() {
        Screens.startBackend();
    }

    @Test
    public void licenceKeyIsStoredReadBackAndRemoved() {
        Context context = RuntimeEnvironment.getApplication();
        // The key goes in as a hex string, and the decrypt below must return its four bytes in
        // order, 00 ff 10 ab.
        DrmUtils.storeDrmKey(context, "book-1", "00ff10ab");

        assertTrue(DrmUtils.checkDrmKey(context, "book-1"));
        // A book id that was never stored is reported as absent rather than failing.
        assertFalse(DrmUtils.checkDrmKey(context, "book-2"));
        // The key was stored without a user key argument, so it is read back with the user key
        // PrefUtils holds for the viewer.
        String userKey = PrefUtils.getInstance(context).getViewerUserKey();
        assertArrayEquals(new byte[] {0x00, (byte) 0xff, 0x10, (byte) 0xab},
                EpubDRMManager.getInstance().getDecryptedKey(context, "book-1", userKey));

        // Removal takes only the book id, with no Context, yet the check after it must see the key
        // gone.
        DrmUtils.removeDrmKey("book-1");
        assertFalse(DrmUtils.checkDrmKey(context, "book-1"));
    }

    /** Fixed licence keys: a wrong key fails the cipher's padding check for these, not by chance. */
    @Test
    public void aStoredKeyIsRefusedToAnotherLicenceKey() {
        Context context = RuntimeEnvironment.getApplication();
        EpubDRMManager drm = EpubDRMManager.getInstance();
        String licenceKey = "3f2b8c1e-9a47-4d6b-b0e5-7c19d2a84f60";
        // saveKey reports success with true once the hex key is stored for book-3 under this
        // licence key.
        assertTrue(drm.saveKey(context, "00ff10ab", "book-3", licenceKey));

        // A different licence key yields null, not wrong bytes.
        assertNull(drm.getDecryptedKey(context, "book-3", "a81d4e07-5c3b-4f92-8e6a-0b7d13c95e24"));
        assertArrayEquals(new byte[] {0x00, (byte) 0xff, 0x10, (byte) 0xab},
                drm.getDecryptedKey(context, "book-3", licenceKey));
    }
}
