package jp.quatenex.linemanga.android;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.quatenex.common.android.notice.board.NoticeBoardActivity;
import jp.quatenex.linemanga.android.utils.ImageProcessingUtils;
import jp.quatenex.linemanga.android.utils.LanUtils;

import lombok.NonNull;

public class MangaBBSNoticeActivity extends NoticeBoardActivity {
    /**
     * The last web view that finished a page, saved by CustomBoardWebViewClient; it stays null
     * until a page finishes.
     */
    private WebView webView;
    /**
     * Given the result for request code 1, then set to null so it is answered only once.
     */
    private ValueCallback<Uri> filePathCallback;
    private final int maxImageSize = 1024;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this call comes ahead of
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void addHeader(LinearLayout top) {
        // カスタムヘッダ
        View header = getLayoutInflater().inflate(jp.linebd.lbdmanga.R.layout.header_layout, null);
        // Full width, with the action bar height from resources as the fixed header height.
        RelativeLayout.LayoutParams headerParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(jp.linebd.lbdmanga.R.dimen.action_bar_height));
        header.setLayoutParams(headerParam);

        TextView viewTitle = (TextView) header.findViewById(R.id.header_center_text_title);
        // boardInfo is inherited from NoticeBoardActivity and supplies the title text.
        viewTitle.setText(boardInfo.headerTitle);
        viewTitle.setVisibility(View.VISIBLE);

        ImageView exitBtn = (ImageView) header.findViewById(R.id.header_right_image);
        exitBtn.setImageResource(jp.linebd.lbdmanga.R.drawable.viewer_x_icon);
        exitBtn.setVisibility(View.VISIBLE);
        exitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        top.addView(header);
        top.setBackgroundColor(Color.WHITE);
    }

    @Override
    public NoticeBoardWebViewClient createWebViewClient() {
        return new CustomBoardWebViewClient();
    }

    /**
     * Result of encoding one picked image: the data URL plus the bitmap's pixel width and height,
     * which are passed on to the page.
     */
    class ImageData {
        public String dataUrl;
        public int width;
        public int height;

        public ImageData(int width, int height, String dataUrl) {
            this.dataUrl = dataUrl;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Runs on a background thread from ImageDataInjectionAsyncTask. It loads a resized bitmap and
     * encodes it as PNG; the quality value 100 is ignored for PNG. It then builds a
     * data:image/png;base64 URL with no line breaks. An IOException returns null, which makes
     * onPostExecute skip the page callback.
     */
    private ImageData createImageData(Uri uri, Context context) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            Bitmap bitmap = ImageProcessingUtils.loadResizedBitmap(context, uri);
            ContentResolver cr = context.getContentResolver();
            String mimeType = "image/png";

            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            int bitmap_width = bitmap.getWidth();
            int bitmap_height = bitmap.getHeight();

            String dataUrl = "data:" + mimeType + ";base64,"  + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);

            return new ImageData(bitmap_width, bitmap_height, dataUrl);
        } catch (IOException e) {
            return null;
        } finally {
            try {
                // Closing a ByteArrayOutputStream has no effect, so ignoring its exception loses
                // nothing.
                out.close();
            } catch (IOException e) {
                // DO NOTHING
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent intent) {
        // Code 1 always answers the callback, passing null when the result was cancelled or has no
        // intent.
        if (requestCode == 1) {
            if (filePathCallback == null) {
                return;
            }

            Uri result = (intent == null || resultCode != Activity.RESULT_OK) ? null : intent.getData();
            filePathCallback.onReceiveValue(result);
            filePathCallback = null;
            return;
        }

        // Code 101 is the chooser started from shouldOverrideUrlLoading; non-OK results are
        // dropped here.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            if (intent == null || intent.getData() == null) return;
            if ("content".equals(intent.getData().getScheme())) {
                if (intent == null) throw new NullPointerException("intent");
                // A content Uri needs the read-grant flag on the result; without it an error toast
                // is shown and nothing reaches the page.
                if ((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != Intent.FLAG_GRANT_READ_URI_PERMISSION) {
                    Toast.makeText(this, "error", Toast.LENGTH_LONG).show();
                    return;
                }
            }

            if (intent == null) throw new NullPointerException("data");
            // The thread pool executor lets encoding run in parallel with other AsyncTasks rather
            // than on the default serial executor.
            new ImageDataInjectionAsyncTask(webView,
                    intent.getData())
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    static void evaluateJavaScript(WebView view, String javascript) {
        if (view == null) throw new NullPointerException("view");
        if (javascript == null) throw new NullPointerException("javascript");

        // evaluateJavascript exists from KitKat on; older versions run the javascript: URL through
        // loadUrl, which is why callers prefix their scripts with javascript:.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            view.evaluateJavascript(javascript, null);
            return;
        }
        view.loadUrl(javascript);
    }

    class CustomBoardWebViewClient extends NoticeBoardWebViewClient {
        private CustomBoardWebViewClient() {
            super();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            webView = view;

            // Only contact pages get the injection; on them, both the picker function and the
            // form_file input navigate to the control URL that shouldOverrideUrlLoading catches.
            if (LanUtils.isContactCcUrl(url) || LanUtils.isContactUrl(url)) {
                LanUtils.injectLineInfo(MangaBBSNoticeActivity.this, view);

                // 写真を選択してこいアクションを割り当てる
                evaluateJavaScript(view, "javascript:window.showPhotoPicker = function() {    location.href = 'line://control/image_input/'}");

                // inputタグのクリックもトラップ
                evaluateJavaScript(view, "javascript:document.getElementById(\"form_file\").addEventListener(\"click\", function(){location.href = 'line://control/image_input/'});");
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true keeps the web view from loading the control URL; the chooser's result
            // comes back to onActivityResult as request code 101.
            if ("line://control/image_input/".equals(url)) {
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i, null), 101);
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * Encodes the image on a worker thread, then calls back into the page on the main thread in
     * onPostExecute.
     */
    class ImageDataInjectionAsyncTask extends AsyncTask {
        @NonNull
        private final WebView view;
        @NonNull
        private final Uri uri;
        @NonNull
        private final Context context;

        ImageDataInjectionAsyncTask(@NonNull WebView view, @NonNull Uri uri) {
            if (view == null) throw new NullPointerException("view");
            if (uri == null) throw new NullPointerException("uri");

            this.view = view;
            this.uri = uri;
            // The context is captured up front, so the background step never has to touch the
            // view.
            this.context = view.getContext();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return createImageData(uri, context);
        }

        @Override
        protected void onPostExecute(Object result) {
            ImageData imageData = (ImageData)result;
            if (imageData == null) return;
            // The page function is called only if it is defined; width and height are passed as
            // quoted strings, for example '640' and '480'.
            String callScript = "javascript:if (typeof window.showPhotoPickerCallback === 'function') {     window.showPhotoPickerCallback('" + imageData.dataUrl + "', '" + imageData.width + "', '" + imageData.height + "');};";
            evaluateJavaScript(webView, callScript);
        }
    }
}
