/*
 * Base for pagination jobs. Starter collects the inputs in public fields, and start picks a
 * subclass: JSONAdvancedPaginator when jsonAdvanced is set or an OMF page view type is present,
 * otherwise StandardPaginator. The paginator is built on the calling thread. start then passes a
 * Runnable that calls paginate to RenderingController.execute and returns the paginator's
 * resultBroker, from which the caller takes the PaginatedContent. The constructor requires five
 * inputs and copies the rest into protected fields for subclasses. isCancelled reports the state
 * of the optional cancelBroker.
 */
package com.talbeza.android.nfbookreader.epub;

import android.os.Looper;

import com.talbeza.android.nfbookreader.TaskBroker;
import com.talbeza.android.nfbookreader.rendering.PaginatedContent;
import com.talbeza.util.epub.EPUBPublication;
import com.talbeza.util.epub.PageProgressionDirection;

import java.io.Serializable;
import java.util.List;

/**
 * The base class for background pagination tasks.
 */
abstract class Paginator {
    /**
     * Optional. When null, isCancelled is always false.
     */
    private final TaskBroker<?, ?> cancelBroker;
    protected final RenderingController renderingController;
    protected final EPUBPublication publication;
    protected final List<Chapter> chapters;
    protected final PageProgressionDirection progressionDirection;
    protected final PaginationParameter parameter;
    protected final int maxSheets;
    protected final Cache cache;
    protected final int windowSize;
    protected final LoadingImage.Builder loadingImageBuilder;
    protected final DropShadowSet dropShadowSet;
    protected final int startOffset;

    /**
     * Looper.myLooper returns null when the thread running start has no looper, so this field may
     * be null.
     */
    protected final Looper looper; // the Looper of the creating thread
    protected final TaskBroker<?, PaginatedContent> resultBroker; // a TaskBroker to take result

    protected Paginator(Starter starter) {
        this.looper = Looper.myLooper();
        // The broker carries no input value; it only transports the PaginatedContent result.
        this.resultBroker = new TaskBroker<>(null);

        // null checks
        if (starter.renderingController == null) throw new NullPointerException("rendering controller");
        // publication, progressionDirection, loadingImageBuilder and cancelBroker are not checked
        // and may be null. The int inputs are copied without range checks.
        if (starter.chapters == null) throw new NullPointerException("chapters");
        if (starter.parameter == null) throw new NullPointerException("parameter");
        if (starter.cache == null) throw new NullPointerException("cache");
        if (starter.dropShadowSet == null) throw new NullPointerException("dropShadowSet");

        cancelBroker = starter.cancelBroker;
        renderingController = starter.renderingController;
        publication = starter.publication;
        chapters = starter.chapters;
        progressionDirection = starter.progressionDirection;
        parameter = starter.parameter;
        maxSheets = starter.maxSheets;
        cache = starter.cache;
        windowSize = starter.windowSize;
        loadingImageBuilder = starter.loadingImageBuilder;
        dropShadowSet = starter.dropShadowSet;
        startOffset = starter.startOffset;
    }

    public boolean isCancelled() {
        // Reads the cancel state of the broker the Starter supplied; with no broker there is
        // nothing to cancel.
        return cancelBroker != null && cancelBroker.isCancelled();
    }

    protected abstract void paginate();

    public static final class Starter {
        public TaskBroker<?, ?> cancelBroker;
        public RenderingController renderingController;
        public EPUBPublication publication;
        public List<Chapter> chapters;
        public PageProgressionDirection progressionDirection;
        public PaginationParameter parameter;
        public int maxSheets;
        public Serializable startPosition;
        public Cache cache;
        public int windowSize;
        public LoadingImage.Builder loadingImageBuilder;
        public DropShadowSet dropShadowSet;
        public int startOffset;

        public Starter() {}

        public final TaskBroker<?, PaginatedContent> start() {
            final Paginator paginator;
            // parameter must be set before start. It is read here, before any constructor check,
            // so a null parameter fails with a plain NullPointerException.
            if (parameter.jsonAdvanced) {
                paginator = new JSONAdvancedPaginator(Starter.this);
            }
            else if (parameter.omfPageViewType != null) {
                // An OMF page view type also selects the JSON-advanced paginator, even when
                // jsonAdvanced is false.
                paginator = new JSONAdvancedPaginator(Starter.this);
            }
            else {
                paginator = new StandardPaginator(Starter.this);
            }

            Runnable job = new Runnable() {
                @Override
                public void run() {
                    paginator.paginate();
                }
            };
            // The paginator and its resultBroker exist before the job is handed over, so the
            // returned broker is the one paginate works with.
            RenderingController.execute(job);
            return paginator.resultBroker;
        }
    }
}
