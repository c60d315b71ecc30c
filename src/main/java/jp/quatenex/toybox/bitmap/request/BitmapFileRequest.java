/*
 * Fetches a Bitmap from a file path through BasicDownloader and carries per-request
 * BitmapFactory.Options into decoding. setDecoder accepts only a BitmapDecoder, so decode() can
 * hand both the stream and the options to it. cancel() also aborts a decode that is in progress,
 * through the options.
 */
package jp.quatenex.toybox.bitmap.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import jp.quatenex.toybox.bitmap.BitmapRequest;
import jp.quatenex.toybox.download2.BasicDownloader;
import jp.quatenex.toybox.download2.StreamConverter;

public class BitmapFileRequest<P> extends BasicDownloader<P, Bitmap> implements BitmapRequest<P> {

    /**
     * {@link BitmapFactory.Options}을 처리하기 위해 Bitmap용으로 상속하여 decode() 메소드를 가상화하는 Fetcher
     *
     * decode() 시에 {@link BitmapFactory.Options}가 필요한데, 이를 생성자에서 전달 받음.
     *
     * inJustDecodeBounds 옵션은 Bitmap 을 반환하지 않기에 별도 처리.
     */
    private final BitmapFactory.Options options;

    public BitmapFileRequest(String imageFilePath, P key, BitmapFactory.Options options) {
        super(imageFilePath, key);
        this.options = options;
    }
    
    @Override
    public final void cancel() {
        super.cancel();
        if (options != null) {
            options.requestCancelDecode();
        }
    }

    @Override
    public final InputStream openStream(File file) throws FileNotFoundException {
        // Without options the base class opens the stream; with options a buffered file stream is
        // opened here directly.
        if (options == null) {
            return super.openStream(file);
        }
        return new BufferedInputStream(new FileInputStream(file));
    }

    @Override
    public final boolean allowsEmptyResult() {
        // With inJustDecodeBounds, BitmapFactory returns null and only fills outWidth/outHeight,
        // so an empty result counts as success only in that case.
        return options != null && options.inJustDecodeBounds;
    }

    @Override
    public final void setDecoder(StreamConverter decoder) {
        // This check keeps the cast in decode() from failing. A null decoder also fails instanceof
        // and is rejected.
        if (decoder instanceof BitmapDecoder == false) {
            throw new IllegalArgumentException("decoder must be an instance of BitmapDecoder");
        }
        super.setDecoder(decoder);
    }

    @Override
    public final Bitmap decode(InputStream stream) throws Exception {
        return ((BitmapDecoder) decoder).decode(stream, options);
    }

}
