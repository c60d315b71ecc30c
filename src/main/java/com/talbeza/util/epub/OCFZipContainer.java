/*
 * Serves EPUB resources from a ZIP file opened in the constructor; size and stream lookups both
 * use that single ZipFile, which stays open until close.
 */
package com.talbeza.util.epub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class OCFZipContainer extends AbstractOCFContainer {
    private ZipFile zipFile;

    /**
     * Creates an OCFZipContainer for the specified container (EPUB) file.
     */
    public OCFZipContainer(File epubFile) throws IOException {
        zipFile = new ZipFile(epubFile);
    }

    @Override
    public final long getEntrySize(String href) throws IOException {
        ZipEntry ze = zipFile.getEntry(href);
        // -1 signals that no entry has the given path.
        return (ze == null) ? -1 : ze.getSize();
    }

    @Override
    public final InputStream openEntry(String href) throws IOException {
        ZipEntry ze = zipFile.getEntry(href);
        return zipFile.getInputStream(ze);
    }

    @Override
    public void close() throws IOException {
        zipFile.close();
    }

}
