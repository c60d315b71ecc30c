/*
 * Reads the picture file named by the intent's data, cuts its largest centered square and shows
 * it. The right header button writes the square over that file as JPEG at quality 90 and returns
 * RESULT_OK, while the left one finishes without a result.
 */
package jp.quatenex.linemanga.android.ui.crop;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import jp.quatenex.linemanga.android.BaseFragmentActivity;
import jp.quatenex.linemanga.android.R;
import jp.quatenex.linemanga.android.utils.Utils;

/**
 * Crops the picture file given as the intent data to its centered square, the shape of a profile
 * icon, and writes it back to the same file. The result's data is that file's URI.
 */
public class ImageCropActivity extends BaseFragmentActivity {

    private File file;
    private Bitmap bitmap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(jp.linebd.lbdmanga.R.layout.image_crop_activity);

        Uri uri = getIntent().getData();
        // A missing URI, a URI with no path, or a file that cannot be decoded each leave bitmap
        // null, which shows the default error and closes the screen.
        file = uri == null || uri.getPath() == null ? null : new File(uri.getPath());
        bitmap = file == null ? null : BitmapFactory.decodeFile(file.getPath());
        if (bitmap == null) {
            Utils.showDefaultError(this);
            finish();
            return;
        }
        // The side is the shorter edge and the offsets split the rest evenly: a 400x300 picture
        // gives size 300 at x 50, y 0, and an odd leftover rounds the offset down.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
        ((ImageView) findViewById(R.id.image)).setImageBitmap(bitmap);

        findViewById(R.id.header_extra_left_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.header_right_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // try-with-resources closes the stream even when compress throws; a failed write
                // finishes with no result set, so the caller sees RESULT_CANCELED.
                try (OutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } catch (Exception e) {
                    Utils.showDefaultError(ImageCropActivity.this);
                    finish();
                    return;
                }
                // The incoming intent is reused with its data replaced by the file's URI, so the
                // caller gets back the file it passed, now holding the square.
                setResult(RESULT_OK, getIntent().setData(Uri.fromFile(file)));
                finish();
            }
        });
    }
}
