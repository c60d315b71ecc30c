/*
 * Decodes the image at the first URL passed to execute on a background thread, then sets it on the
 * view on the UI thread. The view is held weakly, so if it has been collected in the meantime it
 * is skipped, and so is a failed decode.
 */
package com.linecorp.ads.sdk.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

/** Loads an image from a URL into an ImageView (nothing shows when it can't be loaded). */
class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
    private final WeakReference<ImageView> imageView;

    BitmapWorkerTask(ImageView imageView) {
        this.imageView = new WeakReference<>(imageView);
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        // An empty urls array throws here, and that is caught as well, giving null.
        try (InputStream in = new URL(urls[0]).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        ImageView view = imageView.get();
        if (view != null && bitmap != null) {
            view.setImageBitmap(bitmap);
        }
    }
}
