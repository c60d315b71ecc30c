/*
 * Worker that drains its controller's queue. For each request it decodes the bytes or the file
 * path, can fit the result into a page slot on a white canvas of view size, and reports through
 * the request's listener. It stores the request position in the static currentPosition while
 * working so the controller can drop duplicate requests. The loop ends when the queue is empty, a
 * request has no listener, or the cancelled flag is seen.
 */
package jp.quatenex.linemanga.android.viewer.ui.linemangaview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import jp.quatenex.linemanga.android.utils.DeviceUtil;
import jp.quatenex.linemanga.android.viewer.data.LineMangaImage;
import jp.quatenex.linemanga.android.viewer.util.DebugMsg;

public class BitmapDecodeThread extends Thread {
    /**
     * Set to -1 when no request is in progress; it is shared by all decode threads.
     */
    private static int currentPosition = -1;
    /**
     * Set by BitmapDecodeController.cancelAll and checked before and after each decode.
     */
    boolean cancelled = false;
    /**
     * The same options are reused for every decode on this thread.
     */
    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    private BitmapDecodeController controller;

    public BitmapDecodeThread(BitmapDecodeController bitmapDecodeController) {
        this.controller = bitmapDecodeController;
    }

    public static int getCurrentPosition() {
        return currentPosition;
    }

    @Override
    public void run() {
        new StringBuilder("++run(). ").append(toString());
        DebugMsg.noOpTwo();
        // Below API 11 a sample size of 2 halves both dimensions, so a 1000x1500 page decodes as
        // 500x750.
        if (DeviceUtil.getSdkVersion() < 11) {
            this.decodeOptions.inSampleSize = 2;
        }
        int resultCode = 0;
        while (true) {
            RequestBitmapDecode requestBitmapDecode = this.controller.dequeue();
            if (requestBitmapDecode == null) {
                break;
            }
            currentPosition = requestBitmapDecode.position;
            resultCode = 0;
            new StringBuilder("req = ").append(requestBitmapDecode.toString()).append(", ").append(toString());
            DebugMsg.noOpOne();
            BitmapDecodeThread$BitmapDecodeListener bitmapDecodeListener = requestBitmapDecode.decodeListener;
            if (bitmapDecodeListener == null) {
                break;
            }
            // A cancel seen before decoding reports result code 0 with no bitmap.
            if (this.cancelled) {
                bitmapDecodeListener.onDecodeFinished(resultCode, requestBitmapDecode.requestId, requestBitmapDecode.position, null);
                break;
            }
            DebugMsg.logMemoryUsage();
            byte[] bytes = requestBitmapDecode.bytes;
            String filePath = requestBitmapDecode.filePath;
            Bitmap bitmap;
            // Bytes take priority over filePath. If neither is set, the result is -1 with a null
            // bitmap, which is still reported through the listener below.
            if (bytes != null) {
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, this.decodeOptions);
                if (bitmap != null) {
                    bitmap.setHasAlpha(true);
                }
            } else if (filePath != null) {
                bitmap = LineMangaImage.getInstance().decodeBitmap(filePath, this.decodeOptions);
            } else {
                DebugMsg.noOpFour();
                currentPosition = -1;
                resultCode = -1;
                bitmap = null;
            }
            // A cancel seen after decoding reports -1 and a null bitmap instead of the decoded
            // one.
            if (this.cancelled) {
                bitmapDecodeListener.onDecodeFinished(-1, requestBitmapDecode.requestId, requestBitmapDecode.position, null);
                break;
            }
            // Without a helper, the bitmap is delivered exactly as decoded.
            if (requestBitmapDecode.bitmapHelper != null) {
                if (requestBitmapDecode.bitmapHelper.useDefaultScale) {
                    bitmap = LineMangaBitmapHelper.scaleDefault(bitmap);
                } else {
                    LineMangaBitmapHelper helper = requestBitmapDecode.bitmapHelper;
                    int position = requestBitmapDecode.position;
                    if (bitmap == null) {
                        bitmap = null;
                    } else {
                        // scale the page into one page slot and place it on a white canvas of the view size
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        float ratio = (float) height / width;
                        int scaledWidth;
                        int scaledHeight;
                        // ratio is height over width. Pages flatter than screenRatio times
                        // pagesPerScreen fill one slot's width, others fill the view height. With
                        // viewWidth 1200, viewHeight 800, two pages and a threshold of 1.33, a
                        // 1000x1000 page becomes 600x600, and a 1000x1500 page becomes 533x800.
                        if (ratio < helper.screenRatio * helper.pagesPerScreen) {
                            scaledWidth = helper.viewWidth / helper.pagesPerScreen;
                            scaledHeight = (int) (scaledWidth * ratio);
                        } else {
                            scaledHeight = helper.viewHeight;
                            scaledWidth = (int) (scaledHeight / ratio);
                        }
                        float scaleX = (float) scaledWidth / width;
                        float scaleY = (float) scaledHeight / height;
                        Matrix matrix = new Matrix();
                        matrix.postScale(scaleX, scaleY);
                        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                        int scaledBitmapWidth = scaledBitmap.getWidth();
                        int scaledBitmapHeight = scaledBitmap.getHeight();
                        // Normally the page is centred in a slot of viewWidth/pagesPerScreen, so a
                        // 533 wide page in a 600 slot gets left 33. In landscape right-to-left
                        // without a single first page, (3*viewWidth - 2w)/4 centres it in the
                        // right half instead: (3600-1066)/4 = 633.
                        int left = !helper.singleFirstPage && helper.landscape && helper.rightToLeft
                                ? (helper.viewWidth * 3 - scaledBitmapWidth * 2) / 4
                                : (helper.viewWidth / helper.pagesPerScreen - scaledBitmapWidth) >> 1;
                        // With a single first page shown two to a screen, position 1 is also
                        // centred in the right half, but only when pageCount - 1 is even.
                        if (helper.singleFirstPage && position == 1 && (helper.pageCount - 1) % 2 == 0 && helper.pagesPerScreen == 2) {
                            left = (helper.viewWidth * 3 - scaledBitmapWidth * 2) / 4;
                        }
                        int top = (helper.viewHeight - scaledBitmapHeight) >> 1;
                        Bitmap createBitmap = Bitmap.createBitmap(helper.viewWidth, helper.viewHeight, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(createBitmap);
                        // -1 is opaque white, so the space around the page is white.
                        canvas.drawColor(-1);
                        canvas.drawBitmap(scaledBitmap, left, top, null);
                        // Only the composite is delivered, so the decoded and scaled intermediates
                        // are freed here.
                        if (bitmap != null && bitmap != createBitmap) {
                            bitmap.recycle();
                        }
                        if (scaledBitmap != null && scaledBitmap != createBitmap) {
                            scaledBitmap.recycle();
                        }
                        bitmap = createBitmap;
                    }
                }
            }
            bitmapDecodeListener.onDecodeFinished(resultCode, requestBitmapDecode.requestId, requestBitmapDecode.position, bitmap);
            // currentPosition is reset only after the callback returns, so during the callback
            // this position still counts as being decoded.
            currentPosition = -1;
        }
        new StringBuilder("--run(). ").append(toString());
        DebugMsg.noOpTwo();
    }
}
