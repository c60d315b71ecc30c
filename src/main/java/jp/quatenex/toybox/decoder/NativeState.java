/*
 * Holds the process-wide flag that NBitmapFactoryJNI sets after loading the native libraries, and
 * FrameData, a plain record of kind, name, byte data and size.
 */
package jp.quatenex.toybox.decoder;

public class NativeState {

    public static class FrameData {
        public static int modeNone = 0;
        public static int modeOne = 1;
        public static int modeTwo = 2;
        public static int modeFour = 4;
        public static int modeNine = 9;
        public static int modeSixteen = 16;

        public int kind;
        public String name;
        public byte []data;
        public int width;
        public int height;
    }

	// 네이티브 로딩 유무
	public static volatile boolean loaded;
	
	
}
