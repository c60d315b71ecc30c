/*
 * Builds small EPUB zips for the tests. write always puts an uncompressed mimetype entry first,
 * then one deflated entry for each name and text pair it is given. The constants supply a
 * container.xml that points at OEBPS/content.opf, a two-chapter package and an NCX. chapter wraps
 * text as XHTML, and book puts them all together into the standard test book.
 */
package com.talbeza.util.epub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Writes a small EPUB (mimetype stored, the rest deflated) for the engine tests. */
public final class TestEpub {
    /**
     * namesAndTexts alternates entry path and entry text, so its length must be even; an odd
     * length reads one past the end.
     */
    public static File write(File file, String... namesAndTexts) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            byte[] mimetype = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
            // The mimetype entry must come first in the zip and be uncompressed. A STORED entry
            // needs its size and CRC set before putNextEntry, or ZipOutputStream rejects it.
            ZipEntry stored = new ZipEntry("mimetype");
            stored.setMethod(ZipEntry.STORED);
            stored.setSize(mimetype.length);
            CRC32 crc = new CRC32();
            crc.update(mimetype);
            stored.setCrc(crc.getValue());
            zip.putNextEntry(stored);
            zip.write(mimetype);
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                // Entries without an explicit method use DEFLATED, and names are taken exactly as
                // given, with no check for duplicates.
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    /**
     * EPUBPublicationTest replaces this media type to build a container that has no package file.
     */
    public static final String CONTAINER = "<?xml version=\"1.0\"?><container version=\"1.0\" "
            + "xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
            + "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>"
            + "</rootfiles></container>";

    /** A package with two chapters (spine order ch2 before ch1), right-to-left, and an NCX. */
    public static final String OPF = "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" "
            + "version=\"3.0\" unique-identifier=\"id\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
            + "<dc:identifier id=\"id\">book-1</dc:identifier><dc:title>Test Book</dc:title>"
            + "<dc:creator>Author A</dc:creator><dc:creator>Author B</dc:creator><dc:language>ja</dc:language>"
            + "</metadata><manifest>"
            + "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
            + "<item id=\"ch1\" href=\"text/ch1.xhtml\" media-type=\"application/xhtml+xml\"/>"
            + "<item id=\"ch2\" href=\"text/ch2.xhtml\" media-type=\"application/xhtml+xml\"/>"
            + "</manifest><spine toc=\"ncx\" page-progression-direction=\"rtl\">"
            + "<itemref idref=\"ch2\"/><itemref idref=\"ch1\" linear=\"no\"/></spine></package>";

    /**
     * The navPoints appear in reverse of their playOrder, so a reader that sorts by playOrder can
     * be told from one that keeps document order.
     */
    public static final String NCX = "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" "
            + "version=\"2005-1\"><head/><docTitle><text>Test Book</text></docTitle><navMap>"
            + "<navPoint id=\"b\" playOrder=\"2\"><navLabel><text>Chapter 1</text></navLabel><content src=\"text/ch1.xhtml#p2\"/></navPoint>"
            + "<navPoint id=\"a\" playOrder=\"1\"><navLabel><text>Chapter 2</text></navLabel><content src=\"text/ch2.xhtml\"/></navPoint>"
            + "</navMap></ncx>";

    /**
     * The text is inserted without escaping, so callers can pass markup such as "</p><p>" to add
     * paragraphs.
     */
    public static String chapter(String text) {
        return "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>t</title></head>"
                + "<body><p>" + text + "</p></body></html>";
    }

    /**
     * In this book ch1 holds "first" and ch2 holds "second", which is the text the search and
     * pagination tests look for.
     */
    public static File book(File file) throws IOException {
        return write(file, "META-INF/container.xml", CONTAINER, "OEBPS/content.opf", OPF,
                "OEBPS/toc.ncx", NCX, "OEBPS/text/ch1.xhtml", chapter("first"),
                "OEBPS/text/ch2.xhtml", chapter("second"));
    }
}
