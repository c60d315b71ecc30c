package jp.quatenex.toybox.drawablefactory;

import jp.quatenex.toybox.drawablefactory.util.Size;

/**
 * 디코더 대신 로더에 이미지를 직접 공급한다.
 */
public interface BitmapSource {

    Size getSize() throws Exception;

    BitmapData load() throws Exception;
}
