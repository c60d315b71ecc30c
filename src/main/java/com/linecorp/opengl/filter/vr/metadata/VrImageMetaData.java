/*
 * Holds panorama image metadata as public, nullable fields and moves it across Android parcels.
 * writeToParcel writes the projection type as a string and then the thirteen numeric fields with
 * writeValue. The Parcel constructor, reached through CREATOR, reads them back in exactly that
 * order, so the two lists must change together. toString dumps every field on its own line for
 * logging.
 */
package com.linecorp.opengl.filter.vr.metadata;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings({"unused", "PMD.TooManyFields"})
public class VrImageMetaData implements Parcelable {
	// NONE and DEFAULT are separate instances built by the no-argument constructor, so every field
	// starts null; equals is not overridden, so comparing them tests identity.
	public static final VrImageMetaData NONE = new VrImageMetaData();
	public static final VrImageMetaData DEFAULT = new VrImageMetaData();
	// Parcelable requires this factory: createFromParcel delegates to the Parcel constructor, and
	// newArray returns an array of nulls of the requested size.
	public static final Creator<VrImageMetaData> CREATOR = new Creator<VrImageMetaData>() {
		public VrImageMetaData createFromParcel(final Parcel source) {
			return new VrImageMetaData(source);
		}

		public VrImageMetaData[] newArray(final int size) {
			return new VrImageMetaData[size];
		}
	};
	// Fields are boxed so that null can mark a missing value; writeValue and readValue carry null
	// through a parcel, and toString prints it as null.
	public String projectionType;
	public Integer fullPanoWidthPixels;
	public Integer fullPanoHeightPixels;
	public Integer croppedAreaImageWidthPixels;
	public Integer croppedAreaImageHeightPixels;
	public Integer croppedAreaLeftPixels;
	public Integer croppedAreaTopPixels;
	public Float poseHeadingDegrees;
	public Float posePitchDegrees;
	public Float poseRollDegrees;
	public Integer initialViewHeadingDegrees;
	public Integer initialViewPitchDegrees;
	public Integer initialViewRollDegrees;
	public Float initialHorizontalFOVDegrees;

	public VrImageMetaData() {
	}

	@SuppressWarnings("PMD.NPathComplexity")
	public VrImageMetaData(final Parcel in) {
		// Each readValue result is cast to the type the matching write put at that position. If
		// the order of reads and writes ever differs, the cast throws ClassCastException, or a
		// field quietly receives another field's value of the same type.
		final ClassLoader classLoader = getClass().getClassLoader();
		this.projectionType = in.readString();
		this.fullPanoWidthPixels = (Integer)in.readValue(classLoader);
		this.fullPanoHeightPixels = (Integer)in.readValue(classLoader);
		this.croppedAreaImageWidthPixels = (Integer)in.readValue(classLoader);
		this.croppedAreaImageHeightPixels = (Integer)in.readValue(classLoader);
		this.croppedAreaLeftPixels = (Integer)in.readValue(classLoader);
		this.croppedAreaTopPixels = (Integer)in.readValue(classLoader);
		this.poseHeadingDegrees = (Float)in.readValue(classLoader);
		this.posePitchDegrees = (Float)in.readValue(classLoader);
		this.poseRollDegrees = (Float)in.readValue(classLoader);
		this.initialViewHeadingDegrees = (Integer)in.readValue(classLoader);
		this.initialViewPitchDegrees = (Integer)in.readValue(classLoader);
		this.initialViewRollDegrees = (Integer)in.readValue(classLoader);
		this.initialHorizontalFOVDegrees = (Float)in.readValue(classLoader);
	}

	@SuppressWarnings("PMD.NPathComplexity")
	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		// projectionType goes first through writeString because the constructor reads it with
		// readString. Every other field uses writeValue, which tags its type so readValue can
		// restore an Integer, a Float or null.
		out.writeString(this.projectionType);
		out.writeValue(this.fullPanoWidthPixels);
		out.writeValue(this.fullPanoHeightPixels);
		out.writeValue(this.croppedAreaImageWidthPixels);
		out.writeValue(this.croppedAreaImageHeightPixels);
		out.writeValue(this.croppedAreaLeftPixels);
		out.writeValue(this.croppedAreaTopPixels);
		out.writeValue(this.poseHeadingDegrees);
		out.writeValue(this.posePitchDegrees);
		out.writeValue(this.poseRollDegrees);
		out.writeValue(this.initialViewHeadingDegrees);
		out.writeValue(this.initialViewPitchDegrees);
		out.writeValue(this.initialViewRollDegrees);
		out.writeValue(this.initialHorizontalFOVDegrees);
	}

	@Override
	public int describeContents() {
		// No field holds a file descriptor, so no content flags are reported.
		return 0;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("PanoMetaData:\nprojectionType='");
		builder.append(this.projectionType);
		builder.append("'\nfullPanoWidthPixels=");
		builder.append(this.fullPanoWidthPixels);
		builder.append("\nfullPanoHeightPixels=");
		builder.append(this.fullPanoHeightPixels);
		builder.append("\ncroppedAreaImageWidthPixels=");
		builder.append(this.croppedAreaImageWidthPixels);
		builder.append("\ncroppedAreaImageHeightPixels=");
		builder.append(this.croppedAreaImageHeightPixels);
		builder.append("\ncroppedAreaLeftPixels=");
		builder.append(this.croppedAreaLeftPixels);
		builder.append("\ncroppedAreaTopPixels=");
		builder.append(this.croppedAreaTopPixels);
		builder.append("\nposeHeadingDegrees=");
		builder.append(this.poseHeadingDegrees);
		builder.append("\nposePitchDegrees=");
		builder.append(this.posePitchDegrees);
		builder.append("\nposeRollDegrees=");
		builder.append(this.poseRollDegrees);
		builder.append("\ninitialViewHeadingDegrees=");
		builder.append(this.initialViewHeadingDegrees);
		builder.append("\ninitialViewPitchDegrees=");
		builder.append(this.initialViewPitchDegrees);
		builder.append("\ninitialViewRollDegrees=");
		builder.append(this.initialViewRollDegrees);
		builder.append("\ninitialHorizontalFOVDegrees=");
		builder.append(this.initialHorizontalFOVDegrees);
		return builder.toString();
	}
}
