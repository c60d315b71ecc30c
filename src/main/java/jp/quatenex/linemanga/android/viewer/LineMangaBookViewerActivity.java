/*
 * Launches the book viewer and hands its end-of-book view to LineMangaBookViewerHelper. The launch
 * intent carries the book, the sample and stream flags and the content URI; onCreate builds the
 * helper and has it read that intent before the base setup runs, then marks the viewer not ready
 * and loads the book. The end view is created and rebound through the helper, while the release
 * and clear hooks do nothing.
 */
package jp.quatenex.linemanga.android.viewer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.utils.PrefUtils;
import jp.quatenex.linemanga.android.viewer.ui.epubview.ViewerType;
import jp.quatenex.linemanga.android.viewer.util.LineMangaBookViewerHelper;

public class LineMangaBookViewerActivity extends BaseBookViewerActivity {

    public static Intent createIntent(Context context, Uri uri, Book book) {
        return createIntentWithOptions(context, uri, book, false, false);
    }

    public static Intent createIntentWithOptions(Context context, Uri uri, Book book, boolean sampleMode, boolean streamMode) {
        Intent intent = new Intent(context, LineMangaBookViewerActivity.class);

        intent.setData(uri);
        intent.putExtra("SAMPLE", sampleMode);
        intent.putExtra("BOOK", book);
        intent.putExtra("STREAM_MODE", streamMode);
        // setFlags replaces any flags already on the intent, leaving only
        // FLAG_ACTIVITY_NO_ANIMATION.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        viewerHelper = new LineMangaBookViewerHelper(this);

        viewerHelper.readIntent();

        super.onCreate(savedInstanceState);

        // The paid-book tutorial shows once (as the progressive viewer does with the free one).
        pendingExit = PrefUtils.getInstance(this).isPaidBookTutorialShown();

        setViewerReady(false);

        viewerHelper.loadBook();
    }

    @Override
    protected final View createViewerView(ViewGroup group) {
        // The vertical-free flag passed to the end view is true only when the type is
        // VERTICAL_FREE and the viewer is already ready; onCreate sets ready to false first.
        return viewerHelper.createEndView(group, viewerType == ViewerType.VERTICAL_FREE && viewerReady);
    }

    @Override
    protected final void initViewer() {
        super.initViewer();
        viewerHelper.bindEndView();
    }

    @Override
    protected final void refreshViewer() {
        viewerHelper.bindEndView();
    }

    @Override
    protected final void setupViewerUi() {
    }

    @Override
    protected final void releaseViewer() {
        /* no op */
    }

    @Override
    protected final void clearViewer() {
        /* no op */
    }

}
