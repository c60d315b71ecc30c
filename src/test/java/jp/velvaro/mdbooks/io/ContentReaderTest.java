/*
 * Tests a content reader over EPUB archives and a decrypting stream. The first test reads items by
 * name through the archive's central directory. The second checks that a stream cut short is still
 * scanned in the background. The third checks a skip inside the first cipher block. TestEpub
 * builds the archives, and ContentReaderFactory picks the reader for a file or a stream.
 */
package jp.velvaro.mdbooks.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talbeza.util.epub.TestEpub;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Robolectric supplies the Android runtime, with a plain Application in place of the app's own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ContentReaderTest {
    /**
     * Gives each test fresh files that are removed afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsStoredAndDeflatedItemsThroughTheCentralDirectory() throws Exception {
        File file = TestEpub.book(folder.newFile("b.epub"));
        ContentReader reader = ContentReaderFactory.createReader(file, null);
        assertTrue(reader.open());
        assertTrue(reader.isCompletion());
        assertEquals(6, reader.getItemCount());
        // The test expects a match even though the letter case differs from the stored path.
        assertTrue(reader.containsItem("oebps/TEXT/ch1.xhtml"));
        assertFalse(reader.containsItem("OEBPS/text/ch3.xhtml"));
        assertNull(reader.getItemStream("OEBPS/text/ch3.xhtml"));
        try (InputStream in = reader.getItemStream("mimetype")) {
            assertEquals("application/epub+zip", new String(in.readAllBytes(), StandardCharsets.US_ASCII));
        }
        try (InputStream in = reader.getItemStream("OEBPS/text/ch2.xhtml")) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<p>second</p>"));
        }
        reader.close();
        // Once closed, the reader cannot be opened again.
        assertFalse(reader.open());
    }

    @Test
    public void scansAStreamWithoutCentralDirectoryToItsEnd() throws Exception {
        byte[] zip = Files.readAllBytes(TestEpub.write(folder.newFile("m.epub")).toPath());
        // Only the first 58 bytes are kept, so the stream has no central directory and the reader
        // must scan entries as they arrive.
        ContentReader reader = ContentReaderFactory.createReader(new ByteArrayInputStream(Arrays.copyOf(zip, 58)), null);
        assertTrue(reader.open());
        // The scan runs after open() returns, so this polls up to 100 times at 20 ms, about 2 s in
        // all.
        for (int i = 0; i < 100 && !reader.containsItem("mimetype"); i++) {
            Thread.sleep(20);
        }
        assertTrue(reader.containsItem("mimetype"));
        reader.close();
    }

    @Test
    public void skipsWithinTheFirstBlockBeforeAnyRead() throws Exception {
        byte[] plain = new byte[32];
        for (int i = 0; i < 20; i++) {
            plain[i] = (byte) ('a' + i);
        }
        // 20 text bytes plus 12 bytes of value 12 make exactly two 16-byte AES blocks, which
        // NoPadding requires.
        Arrays.fill(plain, 20, 32, (byte) 12);
        SecretKeySpec key = new SecretKeySpec(new byte[16], "AES");
        IvParameterSpec iv = new IvParameterSpec(new byte[16]);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);
        byte[] encrypted = cipher.doFinal(plain);
        // The same key and IV encrypt and then decrypt, so the stream recovers the plaintext.
        cipher.init(Cipher.DECRYPT_MODE, key, iv);
        InputStream in = new DecryptingInputStream(new ByteArrayInputStream(encrypted), cipher);
        // Skipping 5 bytes leaves bytes 5 to 19, the 15 letters f through t. The test expects the
        // 12 trailing pad bytes to be dropped.
        assertEquals(5, in.skip(5));
        assertEquals("fghijklmnopqrst", new String(in.readAllBytes(), StandardCharsets.US_ASCII));
    }
}
