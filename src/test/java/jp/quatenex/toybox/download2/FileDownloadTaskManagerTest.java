/*
 * Runs the download layer against a local HTTP server: a file fetched once goes into the cache and
 * is read back from it, two threads fetching one URL together cause a single request, and a
 * download cancelled partway throws CancelException and leaves no cache file. Each fetch uses a
 * new BasicDownloader wired to the cache manager, task manager and decoder of one shared
 * DownloaderBase, so any reuse must come from those shared parts. External storage is shadowed as
 * mounted with room to spare, and the server binds a free port for each test and is stopped after
 * it.
 */
package jp.quatenex.toybox.download2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import jp.quatenex.toybox.LibraryInitializer;
import jp.quatenex.toybox.cancel.CancelException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileDownloadTaskManagerTest {

    /**
     * The slow handler splits this body into its first 10 bytes, one more byte, and the rest.
     */
    private static final byte[] BODY = "chapter 1: a download kept in the cache".getBytes(StandardCharsets.UTF_8);

    private HttpServer server;
    /**
     * Counts hits on /book.txt, showing whether a fetch went to the server or was answered from
     * the cache.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Released by the cancel test once it has cancelled, letting the slow handler send the
     * remainder of the body.
     */
    private final CountDownLatch resume = new CountDownLatch(1);
    /**
     * Released by the slow handler once its first 10 bytes are flushed, so the test knows the
     * download is under way.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1);

    /** The factory wires a TrimmableFileCache and a FileDownloadTaskManager, as for images. */
    private final DownloaderBase<Object, String> factory = new DownloaderBase<Object, String>("files") {
        // The decoder reads the stream to its end and returns the bytes as UTF-8 text, so a fetch
        // result can be compared with BODY directly.
        @Override
        protected StreamConverter<Object, String> createDecoder() {
            return in -> {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            };
        }
    };

    @Before
    public void setUp() throws Exception {
        LibraryInitializer.initialize((Application) RuntimeEnvironment.getApplication());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 100000 total, free and available blocks for the storage root, so free-space
        // checks see enough room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // Port 0 makes the system pick a free port, which url() reads back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/book.txt", exchange -> {
            requests.incrementAndGet();
            try {
                // The 300 ms delay keeps the first download in flight long enough for the
                // concurrent test's second fetch to start while it runs.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                // go on
            }
            exchange.sendResponseHeaders(200, BODY.length);
            exchange.getResponseBody().write(BODY);
            exchange.close();
        });
        server.createContext("/slow.txt", exchange -> {
            exchange.sendResponseHeaders(200, BODY.length);
            OutputStream out = exchange.getResponseBody();
            out.write(BODY, 0, 10);
            out.flush();
            halfSent.countDown();
            try {
                // After the cancel, one more byte and a 300 ms pause leave the client reading when
                // the rest of the body arrives.
                resume.await(10, TimeUnit.SECONDS);
                out.write(BODY, 10, 1);
                out.flush();
                Thread.sleep(300);
                out.write(BODY, 11, BODY.length - 11);
            } catch (Exception e) {
                // the client is gone
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private BasicDownloader<Object, String> newRequest(String url) {
        BasicDownloader<Object, String> request = new BasicDownloader<Object, String>(url, null);
        // The request object is new each time, while the cache and task managers are shared, so a
        // second fetch can find the first one's file or lock.
        request.setCacheManager(factory.getCacheManager());
        request.setTaskManager(factory.getTaskManager());
        request.setDecoder(factory.getDecoder());
        return request;
    }

    @Test
    public void aFileIsDownloadedIntoTheCacheAndReadBackFromIt() throws Exception {
        String url = url("/book.txt");

        assertEquals(new String(BODY, StandardCharsets.UTF_8), newRequest(url).fetch());
        File cached = factory.getCacheManager().findFile(url, null);
        assertNotNull(cached);
        assertEquals(BODY.length, cached.length());

        // The same text comes back while the request count stays at 1, so this fetch was answered
        // from the cached file.
        assertEquals(new String(BODY, StandardCharsets.UTF_8), newRequest(url).fetch());
        assertEquals(1, requests.get());
    }

    @Test
    public void concurrentDownloadsOfOneUrlShareTheFileLockAndOneRequest() throws Exception {
        String url = url("/book.txt");
        AtomicReference<Object> other = new AtomicReference<>();
        Thread thread = new Thread(() -> {
            try {
                other.set(newRequest(url).fetch());
            } catch (Exception e) {
                other.set(e);
            }
        });
        thread.start();
        // This fetch overlaps the other thread's, given the server's 300 ms delay before it
        // answers.
        String mine = newRequest(url).fetch();
        thread.join(10000);

        assertEquals(new String(BODY, StandardCharsets.UTF_8), mine);
        // other holds either the text or an exception, so a failed fetch on the other thread shows
        // up here as a mismatch.
        assertEquals(mine, other.get());
        assertEquals(1, requests.get());
    }

    @Test
    public void aCancelledDownloadEndsInCancelExceptionAndLeavesNoCacheFile() throws Exception {
        String url = url("/slow.txt");
        BasicDownloader<Object, String> request = newRequest(url);
        AtomicReference<Exception> failure = new AtomicReference<>();
        Thread thread = new Thread(() -> {
            try {
                request.fetch();
                fail("a cancelled download returned");
            } catch (Exception e) {
                failure.set(e);
            }
        });
        thread.start();
        // Waits for the first 10 bytes, then 200 ms more, so the fetch is in the middle of reading
        // when it is cancelled.
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));
        Thread.sleep(200);

        request.cancel();
        // Resuming only after the cancel means the remaining bytes reach a download that has
        // already been cancelled.
        resume.countDown();
        thread.join(10000);

        assertTrue(String.valueOf(failure.get()), failure.get() instanceof CancelException);
        // No cache file is found for the URL, so the partly received body was not kept.
        assertNull(factory.getCacheManager().findFile(url, null));
    }
}
