/*
 * Starts the novel viewer for a result with request code 10004, putting the book, the sample and
 * stream flags and the content URI under the same extra keys the book viewer uses; start is the
 * non-sample, non-stream shortcut.
 */
package jp.quatenex.linemanga.android.viewer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import jp.quatenex.linemanga.android.data.Book;

public class LineMangaNovelViewerActivity extends BaseLineMangaNovelViewerActivity {

    public static void start(Activity from, Uri uri, Book book) {
        startWithOptions(from, uri, book, false, false);
    }

    public static void startWithOptions(Activity from, Uri uri, Book book, boolean sampleMode, boolean streamMode) {
        from.startActivityForResult(
                new Intent(from, LineMangaNovelViewerActivity.class)
                        .putExtra("BOOK", book)
                        .putExtra("SAMPLE", sampleMode)
                        .putExtra("STREAM_MODE", streamMode)
                        .setData(uri)
                        .setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION),
                10004
                );
    }

}
