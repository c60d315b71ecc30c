/*
 * Tests the EPUB reading layer without the Android runner. OCFZipContainer opens a TestEpub zip,
 * follows container.xml to the package file, and builds an EPUBPublication exposing metadata,
 * spine, navigation and raw entries. The last test exercises CFIParser on its own. Every container
 * is closed through try-with-resources.
 */
package com.talbeza.util.epub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talbeza.util.epub.cfi.CFIParser;
import com.talbeza.util.epub.cfi.CFISyntaxException;
import com.talbeza.util.epub.cfi.StepsAndRemainder;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EPUBPublicationTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsPackageSpineAndTableOfContentsFromTheZip() throws Exception {
        try (OCFZipContainer container = new OCFZipContainer(TestEpub.book(folder.newFile("b.epub")))) {
            EPUBPublication publication = container.getPublication();
            assertEquals("Test Book", publication.getTitle());
            assertArrayEquals(new String[] {"Author A", "Author B"}, publication.getAuthors());
            // The spine's page-progression-direction="rtl" becomes RIGHT_TO_LEFT.
            assertEquals(PageProgressionDirection.RIGHT_TO_LEFT, publication.getPageProgressionDirection());

            EPUBPublication.SpineItemRef[] spine = publication.getSpineItemRefs();
            assertEquals(2, spine.length);
            // Order follows the spine's itemrefs, not the manifest, so ch2 comes first. Its href
            // text/ch2.xhtml is resolved against the package folder OEBPS/.
            assertEquals("OEBPS/text/ch2.xhtml", spine[0].getManifestItems()[0].getPath());
            assertTrue(spine[0].isLinear());
            // ch1 carries linear="no"; an itemref without the attribute counts as linear.
            assertFalse(spine[1].isLinear());

            EPUBPublication.NavPoint[] toc = publication.getTableOfContents();
            // The NCX lists "Chapter 1" first but gives it playOrder 2, so the table follows
            // playOrder. The href keeps its #p2 fragment after being resolved against OEBPS/.
            assertEquals("Chapter 2", toc[0].getLabel());
            assertEquals("Chapter 1", toc[1].getLabel());
            assertEquals("OEBPS/text/ch1.xhtml#p2", toc[1].getHref());

            try (InputStream in = container.openEntry("OEBPS/text/ch1.xhtml")) {
                assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<p>first</p>"));
            }
            // A missing entry gives null and a size of -1 instead of throwing.
            assertNull(container.openEntry("OEBPS/missing.xhtml"));
            assertEquals(-1, container.getEntrySize("OEBPS/missing.xhtml"));
        }
    }

    @Test
    public void documentsNamingADtdTheBookDoesNotCarryAreRead() throws Exception {
        // Both documents name xhtml11.dtd, which the zip does not hold, so reading must not depend
        // on loading that DTD.
        String doctype = "<?xml version=\"1.0\"?><!DOCTYPE %s PUBLIC \"-//W3C//DTD XHTML 1.1//EN\" \"xhtml11.dtd\">";
        // Adds a manifest item with properties="nav" ahead of the NCX item, so the table of
        // contents can come from nav.xhtml.
        String opf = TestEpub.OPF.replace("<item id=\"ncx\"", "<item id=\"nav\" href=\"nav.xhtml\" "
                + "media-type=\"application/xhtml+xml\" properties=\"nav\"/><item id=\"ncx\"");
        String nav = "<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\"><body>"
                + "<nav epub:type=\"toc\"><ol><li><a href=\"text/ch2.xhtml\">Chapter 2</a></li></ol></nav></body></html>";
        File file = TestEpub.write(folder.newFile("dtd.epub"), "META-INF/container.xml", TestEpub.CONTAINER,
                "OEBPS/content.opf", String.format(doctype, "package") + opf.substring(opf.indexOf("<package")),
                "OEBPS/nav.xhtml", String.format(doctype, "html") + nav);
        try (OCFZipContainer container = new OCFZipContainer(file)) {
            assertEquals("Chapter 2", container.getPublication().getNavigationList("toc").getItems()[0].getLabel());
        }
    }

    @Test
    public void aContainerWithoutAnOpfRootFileHasNoPublication() throws Exception {
        // With the root file's media type changed to text/plain, no package file is found, so
        // getPublication returns null.
        File file = TestEpub.write(folder.newFile("bad.epub"), "META-INF/container.xml",
                TestEpub.CONTAINER.replace("application/oebps-package+xml", "text/plain"));
        try (OCFZipContainer container = new OCFZipContainer(file)) {
            assertNull(container.getPublication());
        }
    }

    @Test
    public void parsesCfiStepsAssertionsAndRemainder() throws Exception {
        // Steps stop at "!": /6 and /4, with "^[" and "^]" inside the bracket unescaped to
        // "ch[1]". Everything after "!" stays unparsed as the remainder.
        StepsAndRemainder cfi = CFIParser.parse("epubcfi(/6/4[ch^[1^]]!/4/2:10)");
        assertEquals(2, cfi.steps.size());
        assertEquals(6, cfi.steps.get(0).index);
        assertEquals("ch[1]", cfi.steps.get(1).assertion);
        assertEquals("/4/2:10", cfi.remainder);
        assertEquals("a^[b^]", CFIParser.escape("a[b]"));
        // Each of these must raise CFISyntaxException: no epubcfi( wrapper, no "!", no step before
        // "!", a non-numeric step, and an assertion whose "^" escapes the closing ")".
        for (String bad : new String[] {"/6/4!/2", "epubcfi(/6/4)", "epubcfi(!/2)", "epubcfi(/x!)", "epubcfi(/6[a^)"}) {
            try {
                CFIParser.parse(bad);
                fail(bad);
            } catch (CFISyntaxException expected) {
            }
        }
    }
}
