package jp.quatenex.linemanga.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The profile image: copied from a picked picture, then written as JPEG for the upload.
 */
public class ImageFileUtils {

    /**
     * Copies the content of uri into the profile image file.
     *
     * @return the file, null when the content can't be read
     */
    public static File getFileFromUri(Context context, Uri uri) {
        File file = FileUtils.getProfileImageFile(context);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return file;
        } catch (Exception e) {
            DebugLog.log("%s", e);
            return null;
        }
    }

    /**
     * Rewrites the image file as JPEG, the type that the upload declares.
     */
    public static void prepareUploadFile(File file) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap == null) {
            return;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            DebugLog.log("%s", e);
        }
    }
}
