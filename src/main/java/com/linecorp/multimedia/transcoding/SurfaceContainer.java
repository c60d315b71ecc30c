/*
 * Wraps a Surface so it can be passed as an optional Parcelable argument of startTranscoding; only
 * the Surface is written to and read from the parcel.
 */
package com.linecorp.multimedia.transcoding;

import android.graphics.SurfaceTexture;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Surface;

public class SurfaceContainer implements Parcelable {
	
	public Surface surface;
	
	public SurfaceContainer() {
		// Backs the surface with a new SurfaceTexture on texture name 0.
		surface = new Surface(new SurfaceTexture(0));
	}
	
	protected SurfaceContainer(Parcel in) {
		// Must read exactly what writeToParcel writes: one parcelable Surface, loaded with
		// Surface's class loader.
		surface = (Surface) in.readParcelable(Surface.class.getClassLoader());
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(surface, flags);
	}
	
	public static final Creator<SurfaceContainer> CREATOR = new Creator<SurfaceContainer>() {
		
		@Override
		public SurfaceContainer createFromParcel(Parcel source) {
			return new SurfaceContainer(source);
		}
		
		@Override
		public SurfaceContainer[] newArray(int size) {
			return new SurfaceContainer[size];
		}
		
	};
}
