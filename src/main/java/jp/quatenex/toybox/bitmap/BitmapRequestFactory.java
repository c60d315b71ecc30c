package jp.quatenex.toybox.bitmap;

import android.graphics.BitmapFactory;

/**
 * 비트맵 요청 객체를 생성하는 팩토리.
 */
public interface BitmapRequestFactory<P> {

    /**
     * Returns a new request on each call; options may be null.
     */
    BitmapRequest<P> newRequest(String imageFilePath, P key, BitmapFactory.Options options);

}
