package com.talbeza.util.epub;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public interface OCFContainer extends Closeable {
    /**
     * Returns the publication associated with the given locator file.
     *
     * @param locator A partial (relative) path specifying the locator file. (eg. "/META-INF/container.xml")
     */
    EPUBPublication openPublication(String locator);

    /**
     * @return the current parsed publication.
     */
    EPUBPublication getPublication();

    /**
     * Returns the size of the specified resource within this container.
     *
     * @param href A resource (entry) path.
     */
    long getEntrySize(String href) throws IOException;

    /**
     * Opens the specified resource within this container.
     *
     * @param href A resource (entry) path.
     */
    InputStream openEntry(String href) throws IOException;
}
