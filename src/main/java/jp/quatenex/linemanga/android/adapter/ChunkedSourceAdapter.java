/*
 * Loads list items in pages from a `ChunkedSource` on AsyncTask's thread pool and appends each
 * page to this ArrayAdapter. `getView` triggers the next page when a row within `prefetchDistance`
 * of the end is requested. The `loading` flag ensures only one fetch is in flight at a time.
 * `clear` cancels the current task, resets the source and starts over from the first chunk.
 * Progress and failures are reported through `EventListener`.
 */
package jp.quatenex.linemanga.android.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.Collection;

/**
 * An ArrayAdapter that fetches its items asynchronously, chunk by chunk, from a {@link ChunkedSource}.
 * The next chunk is requested when a view close to the end of the list is displayed.
 */
public class ChunkedSourceAdapter<T> extends ArrayAdapter<T> {
    private static final String TAG = "ChunkedSourceAdapter";
    private boolean loading;
    private AsyncTask<Void, Void, Collection<T>> currentTask;
    public ChunkedSource<T> source;
    /**
     * Rows from the end at which prefetch starts; for example, with 50 items, positions 30 to 49
     * trigger a load.
     */
    private int prefetchDistance = 20;

    public EventListener listener;

    public interface EventListener {

        public void onLoadStart();

        public void onError(Exception e);

        public void onLoadComplete();
    }

    public ChunkedSourceAdapter(Context context) {
        super(context, 0);

    }

    public View getView(int position, View convertView, ViewGroup parent) {
        boolean shouldPrefetch = source != null && getCount() - prefetchDistance <= position;
        if (shouldPrefetch == true && !loading && (source != null ? source.hasMore() : false)) {
            loadNextChunk();
        }
        return convertView;
    }

    @Override
    public void clear() {
        super.clear();
        // `cancel(false)` doesn't interrupt the fetch, but AsyncTask skips `onPostExecute` for a
        // cancelled task, so stale results are never appended after the reset.
        if (currentTask != null) currentTask.cancel(false);
        loading = false;
        if (source == null) return;
        source.reset();
        loadNextChunk();
    }

    /**
     * Returns false, without starting work, when there is no source or a load is already running;
     * otherwise it starts a task and returns true.
     */
    private boolean loadNextChunk() {
        if (source == null) {
            return false;
        }
        if (loading) {
            return false;
        }
        AsyncTask<Void, Void, Collection<T>> task = new AsyncTask<Void, Void, Collection<T>>() {
            private Exception exception;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // `onPreExecute` runs on the calling thread inside `executeOnExecutor`, so
                // `loading` is already true before this method returns.
                loading = true;
                if (listener != null) {
                    listener.onLoadStart();
                }
            }

            @Override
            protected Collection<T> doInBackground(Void... params) {
                return fetchChunk();
            }

            @Override
            protected void onPostExecute(Collection<T> ts) {
                super.onPostExecute(ts);
                loading = false;
                // A failed chunk appends nothing and skips `onLoadComplete`; the listener gets the
                // exception on the main thread.
                if (exception != null) {
                    if (listener != null) {
                        listener.onError(exception);
                    }
                    return;
                }

                int start = getCount();
                if (ts != null) {
                    addAll(ts);
                }
                if (listener != null) {
                    listener.onLoadComplete();
                }
            }

            private Collection<T> fetchChunk() {
                // Exceptions are stored rather than thrown, because they can only be reported
                // after the task returns to the main thread.
                try {
                    return source.loadChunk();
                } catch (Exception e) {
                    this.exception = e;
                    return null;
                }
            }
        };

        currentTask = task;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return true;
    }
}
