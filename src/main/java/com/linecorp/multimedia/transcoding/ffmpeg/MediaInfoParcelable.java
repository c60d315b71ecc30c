/*
 * Packs five MediaInfo fields into a Parcel, and CREATOR builds a new MediaInfo holding them on
 * the receiving side.
 */
package com.linecorp.multimedia.transcoding.ffmpeg;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries the probed MediaInfo across the binder call that asks the client for its command.
 */
public class MediaInfoParcelable implements Parcelable {

	public final MediaInfo info;

	public MediaInfoParcelable(MediaInfo info) {
		this.info = info;
	}

	/**
	 * Reads codecName, container, width, height and rotation in the same order that writeToParcel
	 * writes them. Changing the order on one side alone would put values in the wrong fields.
	 */
	protected MediaInfoParcelable(Parcel in) {
		info = new MediaInfo();
		info.codecName = in.readString();
		info.container = in.readString();
		info.width = in.readInt();
		info.height = in.readInt();
		info.rotation = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(info.codecName);
		dest.writeString(info.container);
		dest.writeInt(info.width);
		dest.writeInt(info.height);
		dest.writeInt(info.rotation);
	}

	public static final Creator<MediaInfoParcelable> CREATOR = new Creator<MediaInfoParcelable>() {

		@Override
		public MediaInfoParcelable createFromParcel(Parcel source) {
			return new MediaInfoParcelable(source);
		}

		@Override
		public MediaInfoParcelable[] newArray(int size) {
			return new MediaInfoParcelable[size];
		}
	};
}
