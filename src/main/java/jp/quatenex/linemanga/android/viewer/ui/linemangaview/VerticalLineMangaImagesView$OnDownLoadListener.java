/*
 * Declares no methods; the view only stores an instance of it.
 */
package jp.quatenex.linemanga.android.viewer.ui.linemangaview;

public abstract interface VerticalLineMangaImagesView$OnDownLoadListener
{
}
