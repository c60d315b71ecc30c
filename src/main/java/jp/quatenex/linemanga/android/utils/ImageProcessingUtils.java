/*
 * Loads an image from a content Uri, shrinks it so its longer side is 1024 pixels, and turns it
 * upright from its EXIF orientation. Decoding happens in two passes. The first reads only the
 * bounds to pick a power-of-two sample size, and the second decodes at that reduced size. The
 * orientation is read by copying the content to a temporary file, because ExifInterface is opened
 * by path here. Intermediate bitmaps are recycled once a new one replaces them.
 */
package jp.quatenex.linemanga.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageProcessingUtils {
    public static Bitmap loadResizedBitmap(Context context, Uri source) throws IOException {
        try {
            Bitmap bitmap = decodeSampledBitmap(context, source);
            if (bitmap == null) {
                throw new IOException("Unable to decode image: " + source);
            }

            // Scales the longer side to exactly 1024 and upscales smaller images too. A 2400x1800
            // bitmap scales by 1024/2400 to 1024x768, and 800x600 also becomes 1024x768.
            float scale;
            if (bitmap.getWidth() > bitmap.getHeight()) {
                scale = 1024f / bitmap.getWidth();
            } else {
                scale = 1024f / bitmap.getHeight();
            }

            Bitmap scaled = Bitmap.createScaledBitmap(
                    bitmap,
                    (int) (bitmap.getWidth() * scale),
                    (int) (bitmap.getHeight() * scale),
                    true);

            // createScaledBitmap may return the same object when the size is unchanged, so the
            // source is recycled only if a new bitmap came back.
            if (bitmap != scaled) {
                bitmap.recycle();
            }

            int rotation = readRotationFromUri(context, source);

            // -1 covers both cases: no rotation is needed, or the orientation could not be read.
            if (rotation < 0) {
                return scaled;
            }

            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);

            Bitmap oriented = Bitmap.createBitmap(
                    scaled,
                    0,
                    0,
                    scaled.getWidth(),
                    scaled.getHeight(),
                    matrix,
                    true);

            if (scaled != oriented) {
                scaled.recycle();
            }

            return oriented;

        } catch (IOException e) {
            throw e;
        }
    }

    private static Bitmap decodeSampledBitmap(Context context, Uri source)
            throws IOException {
        // Two streams are opened because the bounds pass consumes the first one.
        try (InputStream optionsStream = context.getContentResolver().openInputStream(source)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds the decode returns no bitmap and only fills outWidth and
            // outHeight.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(optionsStream, null, options);

            options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight);
            options.inJustDecodeBounds = false;

            try (InputStream bitmapStream = context.getContentResolver().openInputStream(source)) {
                Bitmap bitmap = BitmapFactory.decodeStream(bitmapStream, null, options);

                return bitmap;
            }
        }
    }

    private static int calculateSampleSize(int width, int height) {
        int sampleSize = 1;
        if (height > 1024 || width > 1024) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;

            // Doubles while both halves still exceed 1024 after dividing. For 4800x3600 the halves
            // are 2400x1800, so the size becomes 2 and stops there, since 1200x900 is no longer
            // above 1024. For 3000x2000 it stays at 1, because the half height of 1000 is not
            // above 1024.
            while ((halfHeight / sampleSize) > 1024 && (halfWidth / sampleSize) > 1024) {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }

    private static int readRotationFromUri(Context context, Uri uri) throws IOException {
        File outputFile = File.createTempFile("utl", null);

        // Copy the content to a temporary file so that its EXIF data can be read by path.
        try (FileOutputStream outputStream = new FileOutputStream(outputFile);
             InputStream inputStream = new BufferedInputStream(context.getContentResolver().openInputStream(uri))) {
            copyStream(outputStream, inputStream);
        } catch (IOException e) {
            // A failed copy is treated like a missing orientation, so the image is still returned
            // unrotated.
            outputFile.delete();
            return -1;
        }

        int rotation = getRotationDegrees(outputFile.getAbsolutePath());

        outputFile.delete();

        return rotation;
    }

    private static void copyStream(OutputStream outputStream, InputStream inputStream)
            throws IOException {
        byte buffer[] = new byte[4096];
        int bytes;
        while ((bytes = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytes);
        }
    }

    private static int getRotationDegrees(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            // Normal, flipped and missing orientations fall through to -1, as do read errors.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        } catch (IOException | IllegalStateException e) {
        }

        return -1;
    }
}
