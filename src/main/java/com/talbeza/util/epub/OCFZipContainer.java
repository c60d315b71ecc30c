package com.talbeza.util.epub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipException;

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
        return (ze == null) ? -1 : ze.getSize();
    }

    @Override
    public final InputStream openEntry(String href) throws IOException {
        ZipEntry ze = zipFile.getEntry(href);
        ZipFile.OffsetEntry oe = (ZipFile.OffsetEntry) zipFile.a.get(ze);
        if (oe == null) {
            return null;
        }
        InputStream rawIs = zipFile.new BoundedInputStream(ZipFile.OffsetEntry.a(oe), ze.getCompressedSize());
        switch (ze.getMethod()) {
        case ZipEntry.STORED:
            return rawIs;
        case ZipEntry.DEFLATED:
            ((ZipFile.BoundedInputStream) rawIs).a = true;
            return new InflaterInputStream(rawIs, new Inflater(true));
        default:
            throw new ZipException("Found unsupported compression method " + ze.getMethod());
        }
    }

    @Override
    public void close() throws IOException {
        zipFile.b.close();
    }

}
