/*
 * Loads a PNG from a local HTTP server through a BitmapCache and checks the drawable it yields,
 * and how the memory cache shares and drops bitmap holders. Each drawable comes from
 * createDrawable with a listener that records "finished" and "failed" events in order. awaitEvents
 * idles the main looper between short sleeps, so listener calls that arrive through it are
 * recorded. A second request for a URL that is already loaded gets the same holder and reports
 * finished true, while cancelling every drawable of a load removes its holder, so the next request
 * loads the image again.
 */
package jp.quatenex.toybox.drawablefactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import jp.quatenex.toybox.LibraryInitializer;
import jp.quatenex.toybox.bitmap.request.BitmapRequestFactoryImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapCacheTest {

    private HttpServer server;
    private BitmapCache cache;
    /**
     * Tests compare the whole list as text, so both the order and the number of listener calls are
     * checked.
     */
    private final List<String> events = new ArrayList<>();

    private final LoadListener listener = new LoadListener() {
        @Override
        public void onFailed(BitmapCache cache, FactoryDrawable drawable, Exception error) {
            events.add("failed " + error);
        }

        @Override
        public void onFinished(BitmapCache cache, boolean result) {
            events.add("finished " + result);
        }
    };

    @Before
    public void setUp() throws Exception {
        LibraryInitializer.initialize((Application) RuntimeEnvironment.getApplication());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // A solid red 40x30 image; its size and colour are what the drawable is checked against.
        Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cover.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();

        BitmapCache.Builder builder = new BitmapCache.Builder(new RequestBitmapDecoder<Object>(new BitmapRequestFactoryImpl<Object>("covers")));
        builder.memoryCache = new DrawableCache();
        builder.executor = new DrawableExecutor("drawable-factory", 2, true);
        builder.autoRecycle = true;
        cache = builder.build(builder.decoder);
    }

    @After
    public void tearDown() {
        // The cache is released before the server stops, so no load is left running against a
        // closed server.
        cache.release();
        server.stop(0);
    }

    private void awaitEvents(int count) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about ten seconds, stopping early once the expected number of
        // events has arrived.
        for (int i = 0; i < 500 && events.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void anImageUrlIsDecodedIntoADrawableThatDrawsIt() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/cover.png";
        FactoryDrawable drawable = cache.createDrawable(RuntimeEnvironment.getApplication(), url, listener);
        awaitEvents(1);

        // false: loaded now, not found in the memory cache
        assertEquals("[finished false]", events.toString());
        assertEquals(40, drawable.getIntrinsicWidth());
        assertEquals(30, drawable.getIntrinsicHeight());
        Bitmap screen = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 40, 30);
        drawable.draw(new Canvas(screen));
        // The centre pixel reads red, so the drawable draws the decoded image across its bounds.
        assertEquals(Color.RED, screen.getPixel(20, 15));

        FactoryDrawable again = cache.createDrawable(RuntimeEnvironment.getApplication(), url, listener);
        awaitEvents(2);
        // The second request is answered with true, and both drawables share one bitmap holder.
        assertEquals("[finished false, finished true]", events.toString());
        assertSame(drawable.getBitmapHolder(), again.getBitmapHolder());
    }

    @Test
    public void cancellingTheLastDrawableOfALoadDropsItsHolderFromTheCache() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/cover.png";
        FactoryDrawable first = cache.createDrawable(RuntimeEnvironment.getApplication(), url, listener);
        FactoryDrawable second = cache.createDrawable(RuntimeEnvironment.getApplication(), url, listener);

        cache.cancelRequest(first);
        // With the second drawable still attached, cancelling the first leaves the shared holder
        // in the memory cache.
        assertSame(first.getBitmapHolder(), cache.memoryCache.get(url));
        cache.cancelRequest(second);
        // Cancelling the last drawable of the load removes its holder from the cache.
        assertEquals(null, cache.memoryCache.get(url));

        FactoryDrawable third = cache.createDrawable(RuntimeEnvironment.getApplication(), url, listener);
        awaitEvents(1);
        // Only one event appears: the two cancelled requests reported nothing, and the third loads
        // anew, so it reports false.
        assertEquals("[finished false]", events.toString());
        // The fresh load builds a new holder, not the one that was dropped.
        assertNotSame(first.getBitmapHolder(), third.getBitmapHolder());
        assertEquals(40, third.getIntrinsicWidth());
    }
}
