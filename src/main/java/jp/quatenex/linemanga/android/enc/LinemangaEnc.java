package jp.quatenex.linemanga.android.enc;

/**
 * The native library loads in the static initializer, before the single instance is created.
 */
public class LinemangaEnc {
	
	private static LinemangaEnc instance;
	
	static {
	    System.loadLibrary("LinemangaEnc");  //load the .so once the class has been loaded
	    instance = new LinemangaEnc();
	}
	
	public static LinemangaEnc getInstance()
	{
	    return instance;
	}

	public native byte[] encrypt(byte[] inp, byte[] aKey, byte[] aIv);
	public native byte[] decrypt(byte[] inp, byte[] aKey, byte[] aIv);
}
