package com.talbeza.android.nfbookreader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.talbeza.android.nfbookreader.PageNoManager;
import com.talbeza.android.nfbookreader.TaskBroker;
import com.talbeza.android.nfbookreader.rendering.PaginatedContent;
import com.talbeza.android.nfbookreader.rendering.Sheet;
import com.talbeza.util.epub.OCFZipContainer;
import com.talbeza.util.epub.TestEpub;

import java.io.File;
import java.io.Serializable;
import java.net.URI;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BookEPUBTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void paginatesEachChapterIntoPagesOfItsText() throws Exception {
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
            assertTrue(book.isPageVisible(600, 800));
            PaginatedContent content = book.createContent(new TaskBroker<Serializable, Object>(null));
            assertNotNull(content);
            PageNoManager pages = content.getPageNoManager();
            for (int i = 0; i < 200 && !pages.isComplete(); i++) {
                Thread.sleep(20);
            }
            assertTrue(pages.isComplete());
            assertTrue(pages.getPageCount() > 2);
            Sheet first = content.getSheet(pages.getFirstPageNo());
            assertTrue(first.getPageLabel(pages.getFirstPageNo()), first.getPageLabel(pages.getFirstPageNo()).startsWith("second"));
            assertEquals(pages.getLastPageNo(), content.findIndex(new URI("OEBPS/text/ch1.xhtml")));
        } finally {
            book.close();
        }
    }
}
