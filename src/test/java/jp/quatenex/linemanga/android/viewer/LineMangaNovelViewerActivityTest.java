package jp.quatenex.linemanga.android.viewer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;

import com.talbeza.android.nfbookreader.PhysicalDirection;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowView;

import java.util.ArrayList;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.Screens;
import jp.quatenex.linemanga.android.utils.ViewerUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A bought light novel opens from the shelf; pages turn, and the end view shows only past
 * the last one; the font setting enlarges the text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LineMangaNovelViewerActivityTest.NoGlDisplay.class, instrumentedPackages = "com.talbeza.android.nfbookreader")
public class LineMangaNovelViewerActivityTest {
    /**
     * For Robolectric, which has no EGL (javax.microedition.khronos stays outside its sandbox): the
     * page view finds no GL display, the case that its texture-size query answers 0 for.
     */
    @Implements(className = "com.talbeza.android.nfbookreader.PageViewNovel", isInAndroidSdk = false)
    public static class NoGlDisplay extends ShadowView {
        @Implementation
        protected int getOpenGLMaximumTextureSize() {
            return 0;
        }
    }

    @BeforeClass
    public static void startBackend() {
        Screens.startBackend();
    }

    /** Draws the viewer's frames, as the device does, until the page label reads the one expected; returns the label. */
    private static String shown(LineMangaNovelViewerActivity viewer, String expected) {
        View window = viewer.getWindow().getDecorView();
        Canvas frame = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        try {
            Screens.waitFor(() -> {
                window.draw(frame);
                return viewer.menu.getPageText().toString().matches(expected);
            });
        } catch (AssertionError timedOut) {
            // the assertion names the label shown
        }
        return viewer.menu.getPageText().toString();
    }

    @Test
    public void aBoughtNovelOpensFromTheShelfAndTurnsPages() throws Exception {
        String token = Screens.signIn();
        Screens.call("api/v2/buy/commit/post", "book_id=b201&selling_price_b201=120", token);
        LineMangaBookViewerActivityTest.download(RuntimeEnvironment.getApplication(), "b201");

        FragmentActivity shelf = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ViewerUtil.checkPurchaseStatus(shelf, "b201", shelf.getSupportFragmentManager(), null);
        Intent[] started = new Intent[1];
        Screens.waitFor(() -> (started[0] = shadowOf(shelf).getNextStartedActivity()) != null);
        LineMangaNovelViewerActivity viewer = (LineMangaNovelViewerActivity) Screens.open(started[0]);
        assertEquals("1 / 15", shown(viewer, "1 / 15"));
        tapRight(viewer);
        assertEquals("2 / 15", shown(viewer, "2 / 15"));
        assertNotEquals(View.VISIBLE, viewer.mEndViewContainerView.getVisibility());

        // the menu's font settings (Aa), then the larger text: the book takes more pages
        ArrayList<View> fontSettings = new ArrayList<>();
        viewer.menu.findViewsWithText(fontSettings, "Aa", View.FIND_VIEWS_WITH_TEXT);
        Screens.tap(fontSettings.get(0));
        Screens.tap(viewer.fontSettingsPopup.getContentView().findViewById(R.id.font_big));
        String page = shown(viewer, "\\d+ / (1[6-9]|[2-9]\\d)");
        int pages = Integer.parseInt(page.substring(page.indexOf("/ ") + 2));
        assertTrue(page, pages > 15);

        // past the last page, the end view
        for (int next = Integer.parseInt(page.substring(0, page.indexOf(" /"))) + 1; next <= pages; next++) {
            viewer.mBookPageView.movePage(PhysicalDirection.RIGHT);
            shown(viewer, next + " / " + pages);
        }
        tapRight(viewer);
        Screens.waitFor(() -> viewer.mEndViewContainerView.getVisibility() == View.VISIBLE);
    }

    /** A tap on the right side of the page, as a finger gives it. */
    private static void tapRight(LineMangaNovelViewerActivity viewer) {
        View page = viewer.mBookPageView;
        long now = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, page.getWidth() * 0.9f, page.getHeight() / 2f, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, page.getWidth() * 0.9f, page.getHeight() / 2f, 0));
    }
}
