package jp.quatenex.linemanga.android.task;

/**
 * Common asyncTask result
 * @param <D> data type
 */
public class AsyncResult<D> {
    public Exception error = null;
    public D data = null;

    /**
     * Only error decides failure. Data can still be null when there is no error.
     */
    public final boolean hasError() {
        return error != null;
    }
}
