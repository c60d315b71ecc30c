package jp.quatenex.toybox.drawablefactory;

/**
 * Asynchronous load callback.
 */
public interface LoadListener {

    /**
     * Load failed.
     */
    public void onFailed(BitmapCache cache, FactoryDrawable factoryDrawable, Exception error);

    /**
     * Finished loading job. The job was success if result is true otherwise not.
     */
    public void onFinished(BitmapCache cache, boolean result);
}
