/*
 * Request lifecycle callbacks. handleResponse receives the response stream and returns success as
 * a boolean; LineMangaImage implements this.
 */
package jp.quatenex.linemanga.android.viewer.data;

import java.io.InputStream;

import jp.quatenex.linemanga.android.viewer.net.Request;

public interface IRequestListener
{
    void onRequestError(Request param);

    boolean handleResponse(InputStream data, Request param);

    void onRequestStarted(Request param);
}
