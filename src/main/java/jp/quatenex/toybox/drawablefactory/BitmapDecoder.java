package jp.quatenex.toybox.drawablefactory;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import jp.quatenex.toybox.drawablefactory.util.Size;

/**
 * 키(URL)와 소스로부터 비트맵을 디코딩한다. 로더의 작업 스레드에서 호출된다.
 */
public interface BitmapDecoder {

    /**
     * Reads only the bounds; options has inJustDecodeBounds set.
     */
    Size decodeSize(String key, Object source, BitmapFactory.Options options) throws Exception;

    Bitmap decodeBitmap(String key, Object source, BitmapFactory.Options options) throws Exception;

    /**
     * Stops a decode of key that is running on another thread.
     */
    void cancel(String key);
}
