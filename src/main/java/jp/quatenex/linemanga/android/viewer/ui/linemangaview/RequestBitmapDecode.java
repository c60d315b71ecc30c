/*
 * Holds one bitmap decode job: its id, position, the source as bytes or a file path, a cache flag
 * and the listener to notify. toString prints the array reference, not its contents.
 */
package jp.quatenex.linemanga.android.viewer.ui.linemangaview;

/**
 * Bitmap化するリクエスト.
 *
 */
public class RequestBitmapDecode {
	int requestId;
	String filePath;
	byte[] bytes;
	LineMangaBitmapHelper bitmapHelper;
	int position;
	private boolean usesCache;
	BitmapDecodeThread$BitmapDecodeListener decodeListener;

	public RequestBitmapDecode(int requestId, int position,
			byte[] bytes, String filePath, boolean usesCache,
			BitmapDecodeThread$BitmapDecodeListener decodeListener) {
		this.requestId = requestId;
		this.position = position;
		this.bytes = bytes;
		this.filePath = filePath;
		this.usesCache = usesCache;
		this.decodeListener = decodeListener;
	}

	@Override
	public String toString() {
		return "position=" + position + ", bytes=" + bytes + ", file="
				+ filePath;
	}
}
