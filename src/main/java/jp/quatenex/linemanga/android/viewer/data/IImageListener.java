/*
 * Callbacks that LineMangaImage posts to the main handler for image and event requests.
 */
package jp.quatenex.linemanga.android.viewer.data;

import jp.quatenex.linemanga.android.viewer.net.Request;

public
interface IImageListener
{
    void onImageError(Request paramRequest);
    void onImageLoaded(Request paramRequest);
}
