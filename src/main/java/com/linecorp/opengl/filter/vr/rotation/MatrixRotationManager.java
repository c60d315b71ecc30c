/*
 * Applies scale and translation to a rotation matrix that setRotation supplies whole. setRotation
 * copies into rotationMatrix, and updateMatrix copies that into resultMatrix before scaling, so
 * repeated updates never compound the scale. updateMatrix returns resultMatrix, the same instance
 * getMatrix gives.
 */
package com.linecorp.opengl.filter.vr.rotation;

import com.linecorp.opengl.math.Matrix4F;
import com.linecorp.opengl.math.Vector3F;

public class MatrixRotationManager implements RotationManager<Matrix4F> {
	private Matrix4F rotationMatrix;
	private Matrix4F resultMatrix;
	private float translationX, translationY, translationZ;
	private float scale;
	private float yaw, pitch;

	public MatrixRotationManager() {
		this.rotationMatrix = new Matrix4F();
		this.resultMatrix = new Matrix4F();
		this.scale = 1;
	}

	@Override public final void setRotation(final Matrix4F rotationMatrix) {
		this.rotationMatrix.set(rotationMatrix);
	}

	/**
	 * Yaw and pitch are kept only for getYaw and getPitch; updateMatrix takes its rotation from
	 * setRotation alone.
	 */
	@Override public final void setYawPitch(final float yaw, final float pitch) {
		this.yaw = yaw;
		this.pitch = pitch;
	}

	@Override public final void setScale(final float scale) {
		this.scale = scale;
	}

	@Override public final void setTranslation(final Vector3F translation) {
		// Fills the caller's vector from resultMatrix, so what it receives depends on the last
		// updateMatrix call.
		this.resultMatrix.getEulerAngles(translation);
	}

	@Override
	public final Matrix4F updateMatrix() {
		this.resultMatrix.set(this.rotationMatrix);
		final Matrix4F mat4 = this.resultMatrix;
		mat4.elements[0] = mat4.elements[0] * this.scale;
		mat4.elements[1] = mat4.elements[1] * this.scale;
		mat4.elements[2] = mat4.elements[2] * this.scale;
		mat4.elements[4] = mat4.elements[4] * this.scale;
		mat4.elements[5] = mat4.elements[5] * this.scale;
		mat4.elements[6] = mat4.elements[6] * this.scale;
		mat4.elements[8] = mat4.elements[8] * this.scale;
		mat4.elements[9] = mat4.elements[9] * this.scale;
		mat4.elements[10] = mat4.elements[10] * this.scale;
		// Indices 12-14 take the translation set by resetTranslation; before that call they are
		// zero.
		mat4.elements[12] = this.translationX;
		mat4.elements[13] = this.translationY;
		mat4.elements[14] = this.translationZ;
		return this.resultMatrix;
	}

	@Override public final float getYaw() {
		return this.yaw;
	}

	@Override public final float getPitch() {
		return this.pitch;
	}

	@Override
	public final void resetTranslation(final float defaultZ) {
		this.translationX = 0;
		this.translationY = 0;
		this.translationZ = defaultZ;
	}

	@Override public final Matrix4F getMatrix() {
		return this.resultMatrix;
	}
}
