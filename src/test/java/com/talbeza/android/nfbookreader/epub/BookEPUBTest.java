/*
 * Robolectric tests of BookEPUB over a zip that TestEpub writes into a temporary folder. Each test
 * that lays out pages first gives the page size through isPageVisible and only then calls
 * createContent. Pagination runs in the background, so the tests poll the page-number manager
 * until it reports complete before checking pages or searching. Each book is closed in finally;
 * the last test shows that close removes the container from OCFContentProvider.
 */
package com.talbeza.android.nfbookreader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Color;

import com.talbeza.android.nfbookreader.PageNoManager;
import com.talbeza.android.nfbookreader.SearchManager;
import com.talbeza.android.nfbookreader.TaskBroker;
import com.talbeza.android.nfbookreader.rendering.PaginatedContent;
import com.talbeza.android.nfbookreader.rendering.Sheet;
import com.talbeza.util.epub.OCFZipContainer;
import com.talbeza.util.epub.TestEpub;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BookEPUBTest {
    /**
     * Gives each test fresh files and deletes them afterwards, so the zip names can repeat across
     * tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void paginatesEachChapterIntoPagesOfItsText() throws Exception {
        // chapter() wraps this in one paragraph, so each "</p><p>" opens a new one. That gives ch2
        // 121 paragraphs, enough for more than two 600x800 pages next to the one-line ch1.
        StringBuilder longText = new StringBuilder("second");
        for (int i = 1; i <= 120; i++) {
            longText.append("</p><p>line ").append(i);
        }
        File file = TestEpub.write(folder.newFile("b.epub"), "META-INF/container.xml", TestEpub.CONTAINER,
                "OEBPS/content.opf", TestEpub.OPF, "OEBPS/toc.ncx", TestEpub.NCX,
                "OEBPS/text/ch1.xhtml", TestEpub.chapter("first"),
                "OEBPS/text/ch2.xhtml", TestEpub.chapter(longText.toString()));
        BookEPUB book = new BookEPUB(RuntimeEnvironment.getApplication(), new OCFZipContainer(file));
        try {
            // The page size must be set before createContent, because pagination starts from it.
            assertTrue(book.isPageVisible(600, 800));
            PaginatedContent content = book.createContent(new TaskBroker<Serializable, Object>(null));
            assertNotNull(content);
            PageNoManager pages = content.getPageNoManager();
            // Waits up to 200 × 20 ms = 4 s for the background pagination to finish.
            for (int i = 0; i < 200 && !pages.isComplete(); i++) {
                Thread.sleep(20);
            }
            assertTrue(pages.isComplete());
            assertTrue(pages.getPageCount() > 2);
            Sheet first = content.getSheet(pages.getFirstPageNo());
            // The spine puts ch2 first, so the first page's label starts with ch2's opening word.
            // The label is also passed as the failure message.
            assertTrue(first.getPageLabel(pages.getFirstPageNo()), first.getPageLabel(pages.getFirstPageNo()).startsWith("second"));
            assertEquals(Color.WHITE, first.getMargin(true)); // the page's background, as the content reports it
            // ch1 is last in the spine and fits on one page, so its path resolves to the last page
            // number.
            assertEquals(pages.getLastPageNo(), content.findIndex(new URI("OEBPS/text/ch1.xhtml")));
        } finally {
            book.close();
        }
    }

    @Test
    public void aCancelledSearchReportsNoFurtherMatch() throws Exception {
        BookEPUB book = new BookEPUB(RuntimeEnvironment.getApplication(), new OCFZipContainer(TestEpub.book(folder.newFile("s.epub"))));
        try {
            book.isPageVisible(600, 800);
            PaginatedContent content = book.createContent(new TaskBroker<Serializable, Object>(null));
            for (int i = 0; i < 200 && !content.getPageNoManager().isComplete(); i++) {
                Thread.sleep(20);
            }
            // Every listener call returns null, so the content's notifications reach no screen
            // during the search.
            content.listener = (PaginatedContent.ContentListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {PaginatedContent.ContentListener.class}, (proxy, method, args) -> null);
            List<SearchManager.Result> results = new ArrayList<>();
            SearchManager search = content.getSearchManager();
            // Results are posted to the main looper, so each wait also idles that looper to
            // deliver them.
            search.setResultReceiver((result, page) -> results.add(result));
            search.search("second", content.getPageNoManager().getFirstPageNo(), EnumSet.noneOf(SearchManager.Option.class));
            for (int i = 0; i < 200 && results.isEmpty(); i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(List.of(SearchManager.Result.FOUND), results);
            search.cancel();
            // After cancel, the next findNext must report ERROR instead of another FOUND, shown as
            // the second entry in the list.
            search.findNext();
            for (int i = 0; i < 200 && results.size() < 2; i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(List.of(SearchManager.Result.FOUND, SearchManager.Result.ERROR), results);
        } finally {
            book.close();
        }
    }

    @Test
    public void aClosedBookLeavesNoContainerRegistered() throws Exception {
        BookEPUB book = new BookEPUB(RuntimeEnvironment.getApplication(), new OCFZipContainer(TestEpub.book(folder.newFile("c.epub"))));
        // Creating the book registers its container with the provider under the book's
        // uriConverter; close must undo that.
        assertNotNull(OCFContentProvider.findContainer(book.uriConverter));
        book.close();
        assertNull(OCFContentProvider.findContainer(book.uriConverter));
    }
}
